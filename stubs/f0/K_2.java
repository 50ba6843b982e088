// Stand-in for Fragment's FragmentManager, whose back-cancel handling BackPressCallback holds; does nothing itself.
package f0;

import java.util.ArrayList;

public class K_2 {
    public BackStackRecord h;
    public boolean i;

    public static boolean J(int level) {
        return false;
    }

    public void z(boolean allowStateLoss) {
    }

    public void D() {
    }

    public static class BackStackRecord {
        public boolean r;
        public ArrayList<Runnable> p;

        public void d() {
        }

        public void e(boolean a, boolean b) {
        }
    }
}
