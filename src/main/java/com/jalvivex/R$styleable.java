/*
 * The array repeats, in order, the five values of the R$attr fields curlMode through updateRate,
 * and each PageCurlView_ index field gives one attribute's position in it, 0 through 4.
 */
package com.jalvivex;

public final class R$styleable {
   public static int[] PageCurlView = new int[]{
      2130968958, 2130968959, 2130969045, 2130969215, 2130969967
   };
   public static int PageCurlView_curlMode = 0;
   public static int PageCurlView_curlSpeed = 1;
   public static int PageCurlView_enableDebugMode = 2;
   public static int PageCurlView_initialEdgeOffset = 3;
   public static int PageCurlView_updateRate = 4;

   private R$styleable() {
   }
}
