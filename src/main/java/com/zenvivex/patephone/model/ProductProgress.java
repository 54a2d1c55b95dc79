/*
 * Gson-mapped pair of a product id and a progress value, read from the JSON keys "product_id" and
 * "progress". ListenedManager truncates the double progress to an int when it merges server values
 * into local play progress.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductProgress implements Serializable {

    @SerializedName("product_id")
    private int productId;

    @SerializedName("progress")
    private double progress;

    /**
     * Gson calls this constructor when it is present, so a JSON key that is absent leaves its
     * field at zero.
     */
    public ProductProgress() {
        productId = 0;
        progress = 0.0;
    }

    public int getProductId() {
        return productId;
    }

    public double getProgress() {
        return progress;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public ProductProgress(int productId, double progress) {
        this.productId = productId;
        this.progress = progress;
    }
}
