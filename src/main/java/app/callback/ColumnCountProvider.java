/*
 * Supplies a column count; the static default body always returns zero.
 */
package app.callback;

public interface ColumnCountProvider {

    int getColumnCount();

  abstract class DefaultImpls {

        public static int getColumnCount(ColumnCountProvider provider) {
            return 0;
        }
    }
}
