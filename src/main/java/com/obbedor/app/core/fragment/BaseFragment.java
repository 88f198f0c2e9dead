package com.obbedor.app.core.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments (support library); the host is a BaseActivity.
 */
public class BaseFragment extends Fragment {

	/** 日志标签：类名 */
	protected final String TAG = getClass().getSimpleName();
}
