package lanvovia.supervisor;

/**
 * ページがまだ無いことを示す目印です。
 */
public interface Null {
}
