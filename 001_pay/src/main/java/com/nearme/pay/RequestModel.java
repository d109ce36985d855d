/*
 * Carries one payment request across Binder: the product fields, the merchant settings from
 * AppInfo, and an RSA signature over them. Built from a Product, it checks AppInfo, copies the
 * settings, and signs the string from getContent with the private key through Rsa.sign. Built from
 * a Parcel, it reads ten strings in exactly the order writeToParcel writes them, which CREATOR
 * relies on when IRemoteServiceCallback unmarshals a request.
 */
package com.nearme.pay;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestModel implements android.os.Parcelable {
    private String product_orderNo;
    private String product_name;
    private String product_describe;
    private String product_total_fee;

    private String packageName;
    private String partner_id;
    private String notify_url;
    private String partner_app_name;
    //签名
    private String sign;
    //签名版本
    private String version;

    /**
     * Read order must match writeToParcel field for field, or values land in the wrong fields.
     */
    public RequestModel(Parcel pl) {
        this.product_orderNo = pl.readString();
        this.product_name = pl.readString();
        this.product_describe = pl.readString();
        this.product_total_fee = pl.readString();
        this.packageName = pl.readString();
        this.partner_id = pl.readString();
        this.notify_url = pl.readString();
        this.partner_app_name = pl.readString();
        this.sign = pl.readString();
        this.version = pl.readString();
    }

    public RequestModel(Product product) {
        //在生成签名之前 检查一下AppInfo
        detectNullForApp();
        this.product_orderNo = product.getOrderNo();
        this.product_name = product.getName();
        this.product_describe = product.getDescribe();
        this.product_total_fee = product.getTotalFee();
        this.packageName = AppInfo.PACKAGENAME;
        this.partner_id = AppInfo.PARTNER_ID;
        this.notify_url = AppInfo.NOTIFY_URL;
        // Signing comes last because getContent reads the fields set above; partner_app_name and
        // version are not set in this constructor.
        this.sign = sign(AppInfo.RSA_PRIVATE_KEY);
    }

    public Product getProduct() {
        return new Product(product_orderNo, product_name, product_describe, product_total_fee);
    }

    public String getOrderNo() {
        return this.product_orderNo;
    }

    public String getProductName() {
        return this.product_name;
    }

    public String getProductDes() {
        return this.product_describe;
    }

    public String getProductTotalFee() {
        return this.product_total_fee;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getPartnerId() {
        return this.partner_id;
    }

    public String getNotifyUrl() {
        return this.notify_url;
    }

    public String getPartnerAppName() {
        return this.partner_app_name;
    }

    public String getSign() {
        return this.sign;
    }

    /**
     * Returns "1" regardless of the version field read from a Parcel.
     */
    public String getVersion() {
        return "1";
    }

    private String sign(String priKey) {
        return Rsa.sign(getContent(), priKey);
    }

    //给sign()使用   拼接请求参数得到待签名原始串
    private String getContent() {
        // With order "A1" and fee "100" the string starts partner_order="A1"&price="100"&, always
        // includes count="1", and ends with notify_url="…" and no trailing &. A null field appears
        // as the text null.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("partner_order=\"" + this.product_orderNo + "\"&");
        stringBuilder.append("price=\"" + this.product_total_fee + "\"&");
        stringBuilder.append("product_desc=\"" + this.product_describe + "\"&");
        stringBuilder.append("productName=\"" + this.product_name + "\"&");
        stringBuilder.append("count=\"1\"&");
        stringBuilder.append("appPackage=\"" + this.packageName + "\"&");
        stringBuilder.append("partner_code=\"" + this.partner_id + "\"&");
        stringBuilder.append("notify_url=\"" + notify_url + "\"");
        return stringBuilder.toString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.product_orderNo);
        dest.writeString(this.product_name);
        dest.writeString(this.product_describe);
        dest.writeString(this.product_total_fee);
        dest.writeString(this.packageName);
        dest.writeString(this.partner_id);
        dest.writeString(this.notify_url);
        dest.writeString(this.partner_app_name);
        dest.writeString(this.sign);
        dest.writeString(this.version);
    }

    /**
     * Used by IRemoteServiceCallback.Stub to rebuild a request from incoming data.
     */
    public static final Parcelable.Creator<RequestModel> CREATOR = new Parcelable.Creator<RequestModel>() {
        @Override
        public RequestModel createFromParcel(Parcel source) {
            return new RequestModel(source);
        }

        @Override
        public RequestModel[] newArray(int size) {
            return new RequestModel[size];
        }
    };

    private void detectNullForApp() {
        if (isEmpty(AppInfo.PACKAGENAME)
                || isEmpty(AppInfo.RSA_PRIVATE_KEY)
                || isEmpty(AppInfo.PARTNER_ID)) {
            try {
                throw new Exception("You should set AppInfo's Params first!!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats null and zero length alike.
     */
    private boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }


}
