/*
 * Declares the app's custom permission name as a string constant.
 */
package ellevex.android.rivalo_livescore;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ellevex.android.rivalo_livescore.permission.C2D_MESSAGE";
  }
}
