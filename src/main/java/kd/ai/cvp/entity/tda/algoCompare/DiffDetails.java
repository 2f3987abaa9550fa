package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * Every field is an untyped Object, so values pass through with whatever runtime type they were
 * set with; readers must check before casting.
 */
public class DiffDetails implements Serializable{
    
   /**
    * Serialization succeeds only if each value held at runtime is itself Serializable; otherwise
    * NotSerializableException is thrown.
    */
   private static final long serialVersionUID = 722724613352157745L;
   private Object pageNumBase;
   private Object pageNumCompare;
   private Object contentBase;
   private Object contentCompare;
   /**
    * No range or set of allowed values is enforced for the index or type.
    */
   private Object diffIndex;
   private Object diffType;
   private Object locationBase;
   private Object locationCompare;
   /**
    * Null unless set; no field here has a default.
    */
   private Object diffwords;

/**
 * @return the pageNumBase
 */
public Object getPageNumBase() {
    return pageNumBase;
}

/**
 * @param pageNumBase the pageNumBase to set
 */
public void setPageNumBase(Object pageNumBase) {
    this.pageNumBase = pageNumBase;
}

/**
 * @return the pageNumCompare
 */
public Object getPageNumCompare() {
    return pageNumCompare;
}

/**
 * @param pageNumCompare the pageNumCompare to set
 */
public void setPageNumCompare(Object pageNumCompare) {
    this.pageNumCompare = pageNumCompare;
}

/**
 * @return the contentBase
 */
public Object getContentBase() {
    return contentBase;
}

/**
 * @param contentBase the contentBase to set
 */
public void setContentBase(Object contentBase) {
    this.contentBase = contentBase;
}

/**
 * @return the contentCompare
 */
public Object getContentCompare() {
    return contentCompare;
}

/**
 * @param contentCompare the contentCompare to set
 */
public void setContentCompare(Object contentCompare) {
    this.contentCompare = contentCompare;
}

/**
 * @return the diffIndex
 */
public Object getDiffIndex() {
    return diffIndex;
}

/**
 * @param diffIndex the diffIndex to set
 */
public void setDiffIndex(Object diffIndex) {
    this.diffIndex = diffIndex;
}

/**
 * @return the diffType
 */
public Object getDiffType() {
    return diffType;
}

/**
 * @param diffType the diffType to set
 */
public void setDiffType(Object diffType) {
    this.diffType = diffType;
}

/**
 * @return the locationBase
 */
public Object getLocationBase() {
    return locationBase;
}

/**
 * @param locationBase the locationBase to set
 */
public void setLocationBase(Object locationBase) {
    this.locationBase = locationBase;
}

/**
 * @return the locationCompare
 */
public Object getLocationCompare() {
    return locationCompare;
}

/**
 * @param locationCompare the locationCompare to set
 */
public void setLocationCompare(Object locationCompare) {
    this.locationCompare = locationCompare;
}

/**
 * @return the diffwords
 */
public Object getDiffwords() {
    return diffwords;
}

/**
 * @param diffwords the diffwords to set
 */
public void setDiffwords(Object diffwords) {
    this.diffwords = diffwords;
}
   
   
}
