/*
 * Carries one order's product and merchant data from the calling app to the pay service as a
 * Parcelable. The main constructor fills it from a Product, the app's Context and the static
 * AppInfo settings. It then signs the assembled content with AppInfo.RSA_PRIVATE_KEY when that key
 * is set. The other constructors chain to it and afterwards overwrite pay_channel or sign.
 */
package com.nearme.pay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Delegate of the description of the product_consumer you want to pay in
 * nearme,it contains appointed interface for passing parameters from the start
 * point(your app's activity) to the end point(nearme paySDK's activity).
 */
public class RequestModel implements Parcelable {
	private String product_orderNo;// 商品订单号
	private String product_name;// 商品名称
	private String product_describe;// 商品描述
	private String product_total_fee;// 商品金额

	private String packageName;// 您的应用的包名
	private String partner_id;// 被分配的商家编号
	private String notify_url;// 您用于接收支付通知的URL
	private String partner_app_name;//您的应用名称
	private String sign;// 签名串
	private String interfaceVersion;// 接口的版本号
	private String appVersion;//您的应用版本号
	private String pay_channel;// 支付渠道

	/**
	 * Throws IllegalArgumentException before reading anything when AppInfo.PARTNER_ID is null or
	 * empty; a null ctx leaves packageName and appVersion null.
	 */
	public RequestModel(Context ctx, Product product) {
		detectNullForApp();
		this.product_orderNo = product.getOrderNo();
		this.product_name = product.getName();
		this.product_describe = product.getDescribe();
		this.product_total_fee = product.getTotalFee();

		if (ctx != null) {
			this.packageName = ctx.getPackageName();
			this.appVersion=getAppVersion(ctx);
		}
		// These and packageName must be set before signing, since getContent reads them.
		this.partner_id = AppInfo.PARTNER_ID;
		this.notify_url = AppInfo.NOTIFY_URL;

		// With no key the signature stays empty unless a later constructor or setSign supplies
		// one.
		if (TextUtils.isEmpty(AppInfo.RSA_PRIVATE_KEY)) {
			sign = "";
		} else {
			sign = this.sign(AppInfo.RSA_PRIVATE_KEY);
		}
		this.interfaceVersion ="1.0";
		this.pay_channel = "-1";
	}

	public RequestModel(Context ctx, Product product, String pay_channel) {
		this(ctx, product);
		this.pay_channel=pay_channel;
	}
	
	/**
	 * The chained constructor still computes its own signature, which this caller-supplied one
	 * then replaces.
	 */
	public RequestModel (Context ctx, Product product,String pay_channel,String sign){
		this(ctx,product,pay_channel);
		this.sign=sign;
	}
	
	/**
	 * Builds a new Product from the four product fields on each call.
	 */
	public Product getProduct() {
		return new Product(this.product_orderNo,this.product_name,this.product_describe,this.product_total_fee);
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

	public String getAppVersion() {
		return this.appVersion;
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
	
	public String getInterfaceVersion(){
		return this.interfaceVersion;
	}

	/**
	 * 用私钥对订单信息进行RSA签名
	 * 
	 * @param pk 私钥
	 * @return 签名串
	 */
	private String sign(String pk) {
		return Rsa.sign(this.getContent(), pk);
	}

	/**
	 * Builds the signed text: fixed key order, values in double quotes, pairs joined by &, count
	 * always 1, and null fields written as "null". With order "A1" and fee "100" it begins
	 * partner_order="A1"&price="100"&.
	 */
	private String getContent() {
		StringBuilder content = new StringBuilder();
		content.append("partner_order=\"" + this.product_orderNo + "\"&");
		content.append("price=\"" + this.product_total_fee + "\"&");
		content.append("product_desc=\"" + this.product_describe + "\"&");
		content.append("productName=\"" + this.product_name + "\"&");
		content.append("count=\"" + 1 + "\"&");
		content.append("appPackage=\"" + this.packageName + "\"&");
		content.append("partner_code=\"" + this.partner_id + "\"&");
		content.append("notify_url=\"" + this.notify_url + "\"");
		return content.toString();
	}
	
	public void setPayChannel(String pay_channel){
		this.pay_channel=pay_channel;
	}
	
	public void setSign(String sign){
		this.sign=sign;
	}
	
	public String getPayChannel() {
		return this.pay_channel;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor exactly; a field added to one needs the
	 * same position in the other.
	 */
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
		dest.writeString(this.interfaceVersion);
		dest.writeString(this.appVersion);
		dest.writeString(this.pay_channel);
	}

	/**
	 * Restores the fields as written, without the PARTNER_ID check or any signing.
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
		this.interfaceVersion=pl.readString();
		this.appVersion=pl.readString();
		this.pay_channel = pl.readString();
	}

	/**
	 * Required by Parcelable to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<RequestModel> CREATOR = new Parcelable.Creator<RequestModel>() {
		public RequestModel createFromParcel(Parcel source) {
			return new RequestModel(source);
		}

		public RequestModel[] newArray(int size) {
			return new RequestModel[size];
		}
	};

	private void detectNullForApp() {
		if (isEmpty(AppInfo.PARTNER_ID)) {
			throw new IllegalArgumentException(
					"You should set AppInfo.PARTNER_ID first");
		}
	}

	private boolean isEmpty(String str) {
		if (str == null || str.length() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads the versionName of the app's own package, falling back to "1.0" when the package
	 * manager cannot find it.
	 */
	private String getAppVersion(Context context){
		PackageManager pManager=context.getPackageManager();
		try {
			PackageInfo pInfo=pManager.getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "1.0";
		}
	}
}
