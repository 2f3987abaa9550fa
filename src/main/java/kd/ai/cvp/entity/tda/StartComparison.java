/*
 * Pairs a base file with the file it is compared against, which are the two inputs of one
 * comparison.
 */
package kd.ai.cvp.entity.tda;

public class StartComparison {

    private StartComparisonFile baseFile;
    
    private StartComparisonFile compareFile;
    
    
    /**
     * Leaves both files null until they are assigned through the setters.
     */
    public StartComparison() {
        
    }
    
    /**
     * Stores both references as given, with no null check.
     */
    public StartComparison(StartComparisonFile baseFile, StartComparisonFile compareFile) {
        super();
        this.baseFile = baseFile;
        this.compareFile = compareFile;
    }

    /**
     * @return the baseFile
     */
    public StartComparisonFile getBaseFile() {
        return baseFile;
    }

    /**
     * @param baseFile the baseFile to set
     */
    public void setBaseFile(StartComparisonFile baseFile) {
        this.baseFile = baseFile;
    }

    /**
     * @return the compareFile
     */
    public StartComparisonFile getCompareFile() {
        return compareFile;
    }

    /**
     * @param compareFile the compareFile to set
     */
    public void setCompareFile(StartComparisonFile compareFile) {
        this.compareFile = compareFile;
    }
    
}
