/*
 * Holds one custom permission name string, nested under a permission class.
 */
package com.obbedor.wise.seller.order;

public final class Manifest {
  public final static class permission {
    public static final String MIPUSH_RECEIVE = "com.obbedor.wise.seller.order.permission.MIPUSH_RECEIVE";
  }
}
