package tw.com.synerix.eyeskyview;

/**
 * Small string helpers.
 */
public class SPUtils {
    /** Keeps only the characters '0' to '9', in order: "0107" stays "0107", "V01-07" gives "0107". */
    public static String getNum(String text) {
        StringBuilder nums = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9')
                nums.append(c);
        }
        return nums.toString();
    }
}
