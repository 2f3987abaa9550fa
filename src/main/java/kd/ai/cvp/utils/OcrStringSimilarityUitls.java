package kd.ai.cvp.utils;

import info.debatty.java.stringsimilarity.Levenshtein;
import kd.bos.exception.KDBizException;

/**
 * 字符串相似度计算
 */
public class OcrStringSimilarityUitls {

    private OcrStringSimilarityUitls() { }

    private final Levenshtein l = new Levenshtein();
    private static OcrStringSimilarityUitls stringSimilarity;

    /**
     * Lazily created singleton. Synchronized so concurrent first calls share one instance.
     */
    public static synchronized OcrStringSimilarityUitls getInstance() {
        if(stringSimilarity == null){
            stringSimilarity = new OcrStringSimilarityUitls();
        }
        return stringSimilarity;
    }

    /**
     * Compute the normalized distance between 2 strings.
     *
     * @param origin The first string.
     * @param target The second string.
     * @return The normalized distance between them.
     * @throws KDBizException If origin is null.
     * @throws KDBizException If target is null.
     */
    public final double distance(final String origin, final String target) {
        if (origin == null) {
            throw new KDBizException("origin must not be null");
        }
        if (target == null) {
            throw new KDBizException("target must not be null");
        }
        // Equal strings, including two empty ones, return 0 before any length check.
        if (origin.equals(target)) {
            return 0.0D;
        }
        // Levenshtein distance (取较大的长度作为分母)
        final int m_len = Math.max(origin.length(), target.length());
        if (m_len == 0) {
            return 0.0D;
        }
        // The result is normalized to 0..1. For example, "abc" vs "abd" gives 1 edit / 3 = 0.333,
        // so similarity returns 0.667.
        return this.l.distance(origin, target) / m_len;
    }

    /**
     * Compute the similarity between 2 strings.
     *
     * @param origin The first string.
     * @param target The second string.
     * @return The similarity between them.
     */
    public final double similarity(final String origin, final String target) {
        // 1 means identical and 0 means every position differs. Null input throws through
        // distance.
        return 1.0 - this.distance(origin, target);
    }
}
