/*
 * Pairs each file service with the integer code that getServiceType returns: 1 for images and 2
 * for attachments.
 */
package kd.ai.cvp.common.Enum;

/**
 * 服务类型
 */
public enum FileServiceTypeEnum {
    //图片服务
    IMAGE_FILE_SERVICE(1),
    //附件信息服务
    ATTACHMENT_FILE_SERVICE(2);
    private int serviceType;

    FileServiceTypeEnum(int serviceType){
        this.serviceType=serviceType;
    }

    public int getServiceType() {
        return serviceType;
    }

}
