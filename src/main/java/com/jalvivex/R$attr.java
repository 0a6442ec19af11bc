/*
 * Holds five named static int identifiers; the private constructor keeps other classes from
 * creating instances.
 */
package com.jalvivex;

public final class R$attr {
   public static int curlMode = 2130968958;
   public static int curlSpeed = 2130968959;
   public static int enableDebugMode = 2130969045;
   public static int initialEdgeOffset = 2130969215;
   public static int updateRate = 2130969967;

   private R$attr() {
   }
}
