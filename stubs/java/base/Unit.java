// Stand-in for the renamed language runtime's unit value.
package base;

public final class Unit {
  public static final Unit INSTANCE = new Unit();

  private Unit() {
  }
}
