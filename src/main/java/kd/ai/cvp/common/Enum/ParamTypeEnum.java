/*
 * Names request parameters and fixed parameter values, each with the same string as key and value,
 * such as "cardSide" or "FRONT".
 */
package kd.ai.cvp.common.Enum;

/**
 * 参数类型
 */
public enum ParamTypeEnum {

    imageUrl("imageUrl", "imageUrl"),
    imageFile("imageFile", "imageFile"),
    imageData("imageData", "imageData"),
    imageBase64("imageBase64", "imageBase64"),
    image("image", "image"),
    cardSide("cardSide", "cardSide"),
    front("FRONT","FRONT"),
    bank("BANK","BANK"),
    file("file","file");


    private String key;
    private String value;

    ParamTypeEnum(String key, String value){
        this.key = key;
        this.value = value;
    }

    /**
     * The lookup ignores the constant it is called on and searches all constants by exact key, so
     * getValue("bank") returns null while getValue("BANK") returns "BANK".
     */
    public String getValue(String key){
        for (ParamTypeEnum e : ParamTypeEnum.values()) {
            if(e.getKey().equals(key)){
                return e.value;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }
}
