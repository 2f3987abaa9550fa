/*
 * Pairs an image's Base64 data with its name.
 */
package kd.ai.cvp.entity;

public class OcrImage {

	/**
	 * Both fields start as empty strings, so a constructor that skips one leaves it empty rather
	 * than null.
	 */
	private String imageDataBase64 = "";
	private String imageName = "";
	
	public OcrImage() {
	}

	public OcrImage(String imageDataBase64) {
		this.imageDataBase64 = imageDataBase64;
	}

	public OcrImage(String imageDataBase64, String imageName) {
		this.imageDataBase64 = imageDataBase64;
		this.imageName = imageName;
	}

	public String getImageDataBase64() {
		return imageDataBase64;
	}

	public void setImageDataBase64(String imageDataBase64) {
		this.imageDataBase64 = imageDataBase64;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}
