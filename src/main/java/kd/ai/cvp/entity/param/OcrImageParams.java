/*
 * Adds an InputStream with the image file content to the inherited OCR image algorithm parameters.
 */
package kd.ai.cvp.entity.param;

import java.io.InputStream;

public class OcrImageParams extends OcrImageAlgoParamsVO{

    private InputStream imageFileIo;

    public InputStream getImageFileIo() {
        return imageFileIo;
    }

    public void setImageFileIo(InputStream imageFileIo) {
        this.imageFileIo = imageFileIo;
    }
}
