/**
 * One page from cs.dat: a title plus entries, hints and actions.
 */
public final class Page {
   public String title;
   public String[] entries;
   public String[] hints;
   public String[] actions;
}
