/*
 * Holds three static integer identifiers; the private constructor prevents instantiation.
 */
package androidx.fragment;

public final class R$id {

  private R$id() {
  }

  /**
   * Fields are not final, so code can reassign them.
   */
  public static int fragment_container_view_tag = 0x7f0a01da;
  public static int special_effects_controller_view_tag = 0x7f0a03c9;
  public static int visible_removing_fragment_view_tag = 0x7f0a04ab;
}
