/**
 * Takes a width and height but keeps neither; instances hold no state.
 */
public final class Size {
   public Size(int width, int height) {
   }
}
