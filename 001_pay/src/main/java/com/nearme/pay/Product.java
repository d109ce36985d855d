/*
 * Plain holder for one product's order number, name, description and total fee, all kept as
 * strings. RequestModel builds a request from these fields, and its getProduct rebuilds a Product
 * from a request. The no-argument constructor leaves every field null until the setters are
 * called.
 */
package com.nearme.pay;

public class Product {
    private String product_orderNo;
    private String product_name;
    private String product_describe;
    private String product_total_fee;

    public Product() {

    }

    /**
     * Argument order is order number, name, description, fee, which RequestModel.getProduct
     * follows.
     */
    public Product(String orderNo,String name, String describe, String fee) {
        this.product_orderNo = orderNo;
        this.product_name = name;
        this.product_describe = describe;
        this.product_total_fee = fee;
    }

    public void setOrderNo(String orderNo) {
        this.product_orderNo = orderNo;
    }

    public void setName(String name) {
        this.product_name = name;
    }

    public void setDescribe(String des) {
        this.product_describe = des;
    }

    public void setTotalFee(String fee) {
        this.product_total_fee = fee;
    }

    public String getOrderNo() {
        return this.product_orderNo;
    }

    public String getName() {
        return this.product_name;
    }

    public String getDescribe() {
        return this.product_describe;
    }

    public String getTotalFee() {
        return this.product_total_fee;
    }
}
