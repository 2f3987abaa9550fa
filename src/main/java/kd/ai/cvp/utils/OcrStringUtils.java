/*
 * Normalises text by converting full-width forms to half-width, then replacing each character with
 * its dictionary entry from OcrSimilarityDictUtils. toSBC goes the other way, half-width to
 * full-width.
 */
package kd.ai.cvp.utils;

import java.io.IOException;

import kd.bos.util.StringUtils;

public class OcrStringUtils {

    /**
     * 全角转半角(全角空格转换成半角空格) + 按字典转换字符
     */
    public static String strConversion(String str)throws IOException {
        // Width conversion runs first, so full-width characters are looked up by their half-width
        // forms.
        String dbc = toDBC(str);
        return strStrokeConversion(dbc);
    }

    /**
     * 按字典逐字符转换,字典中没有的字符保持不变
     */
    public static String strStrokeConversion(String str) throws IOException {
        if(StringUtils.isEmpty(str)){
            // Null and empty input both give "", with no dictionary access.
            return "";
        }
        StringBuilder s = new StringBuilder();
        char[] chars = str.toCharArray();
        for (char c:  chars){
            // Lookup is per UTF-16 char, so a character outside the basic plane is looked up as
            // two separate halves.
            String dictValue = OcrSimilarityDictUtils.getDictValue(String.valueOf(c));
            // A dictionary value may be longer than one character, so the result can be longer
            // than the input.
            s.append(StringUtils.isNotEmpty(dictValue) ? dictValue : String.valueOf(c));
        }
        return s.toString();
    }

    /**
     * 半角转全角
     */
    public static String toSBC(String input) {
        // 半角转全角：
        StringBuilder sb = new StringBuilder(input);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == 32) {
                //半角空格-全角空格
                sb.setCharAt(i, (char) 12288);
                continue;
            }
            if (c > 32 && c < 127) {
                // Printable ASCII 33 to 126 shifts by 65248, so 'A' (65) becomes 65313, the
                // full-width A; the space is handled separately above because its full-width form
                // is not at that offset.
                sb.setCharAt(i, (char) (c + 65248));
            }
        }
        return sb.toString();
    }

    /**
     * 全角转半角
     */
    public static String toDBC(String input) {
        // 全角转半角：
        StringBuilder sb = new StringBuilder(input);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == 12288) {
                //全角空格-半角空格
                sb.setCharAt(i, (char) 32);
                continue;
            }
            // The range 65281 to 65374 maps back to 33 to 126, so 65313 becomes 'A'; characters
            // outside it are left unchanged.
            if (c > 65280 && c < 65375) {
                sb.setCharAt(i, (char) (c - 65248));
            }
        }
        return sb.toString();
    }

}
