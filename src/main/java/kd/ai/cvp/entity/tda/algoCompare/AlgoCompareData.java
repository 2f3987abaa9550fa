/*
 * Holds one comparison result: a difference summary, a list of detailed differences and, when
 * provided, image info lists for the base and compared files. The class is Serializable, so every
 * non-transient field must hold serializable objects, or serialization fails.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.util.List;

public class AlgoCompareData implements Serializable{

    /**
     * Changing this value makes instances serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 9170211627093295169L;
    private DiffSummary diffSummary;
    private List<DiffDetails> diffDetailsList;
    private List<ConversionAlgoInfo> baseImageList;
    private List<ConversionAlgoInfo> compareImageList;
    
    
    /**
     * Leaves all four fields null.
     */
    public AlgoCompareData() {
        
    }
    
    /**
     * Leaves both image lists null, so callers reading them must handle null.
     */
    public AlgoCompareData(DiffSummary diffSummary, List<DiffDetails> diffDetailsList) {
        this.diffSummary = diffSummary;
        this.diffDetailsList = diffDetailsList;
    }
    
    /**
     * Sets all four fields by reference, so later changes to the passed lists show through the
     * getters.
     */
    public AlgoCompareData(DiffSummary diffSummary, List<DiffDetails> diffDetailsList, List<ConversionAlgoInfo> baseImageList,
            List<ConversionAlgoInfo> compareImageList) {
        this.diffSummary = diffSummary;
        this.diffDetailsList = diffDetailsList;
        this.baseImageList = baseImageList;
        this.compareImageList = compareImageList;
    }

    /**
     * @return the diffSummary
     */
    public DiffSummary getDiffSummary() {
        return diffSummary;
    }
    /**
     * @param diffSummary the diffSummary to set
     */
    public void setDiffSummary(DiffSummary diffSummary) {
        this.diffSummary = diffSummary;
    }
    /**
     * @return the diffDetailsList
     */
    public List<DiffDetails> getDiffDetailsList() {
        return diffDetailsList;
    }
    /**
     * @param diffDetailsList the diffDetailsList to set
     */
    public void setDiffDetailsList(List<DiffDetails> diffDetailsList) {
        this.diffDetailsList = diffDetailsList;
    }

    /**
     * @return the baseImageList
     */
    public List<ConversionAlgoInfo> getBaseImageList() {
        return baseImageList;
    }

    /**
     * @param baseImageList the baseImageList to set
     */
    public void setBaseImageList(List<ConversionAlgoInfo> baseImageList) {
        this.baseImageList = baseImageList;
    }

    /**
     * @return the compareImageList
     */
    public List<ConversionAlgoInfo> getCompareImageList() {
        return compareImageList;
    }

    /**
     * @param compareImageList the compareImageList to set
     */
    public void setCompareImageList(List<ConversionAlgoInfo> compareImageList) {
        this.compareImageList = compareImageList;
    }
}
