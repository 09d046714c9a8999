/*
 * Holds a product as one key-value map, filled by six constructor fields and by chained setters.
 * toJSONObject turns it into the JSON used in cart events.
 */
package com.pelteno.insider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A product as a map of its keys; each setter stores under the key that InsiderHybrid reads it
 * from, and custom attributes under their own key. Dates are epoch milliseconds.
 */
public class InsiderProduct {
    /**
     * Fixed keys and custom attributes share this map, so a custom key such as "sku" overwrites
     * what setSku stored.
     */
    private final Map<String, Object> map = new HashMap<>();

    InsiderProduct(String productId, String name, String[] taxonomy, String imageUrl,
            double price, String currency) {
        map.put("product_id", productId);
        map.put("name", name);
        // The taxonomy array is kept as given and converted when toJSONObject wraps the map.
        map.put("taxonomy", taxonomy);
        map.put("image_url", imageUrl);
        // The price goes under "unit_price", separate from the "sale_price" that setSalePrice
        // writes.
        map.put("unit_price", price);
        map.put("currency", currency);
    }

    private InsiderProduct put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public InsiderProduct setGroupCode(String groupCode) {
        // The key is "groupcode" with no underscore.
        return put("groupcode", groupCode);
    }

    public InsiderProduct setQuantity(int quantity) {
        // Calling a setter again replaces the earlier value under its key.
        return put("quantity", quantity);
    }

    public InsiderProduct setPromotionDiscount(double promotionDiscount) {
        return put("promotion_discount", promotionDiscount);
    }

    public InsiderProduct setVoucherName(String voucherName) {
        return put("voucher_name", voucherName);
    }

    public InsiderProduct setGender(String gender) {
        // This and several setters below use short keys such as "ge", written to JSON exactly as
        // they appear here.
        return put("ge", gender);
    }

    public InsiderProduct setGtin(String gtin) {
        return put("gt", gtin);
    }

    public InsiderProduct setProductType(String productType) {
        return put("pt", productType);
    }

    public InsiderProduct setInStock(boolean inStock) {
        // Stored as a Boolean under "iis", separate from the int that setStock writes.
        return put("iis", inStock);
    }

    public InsiderProduct setMultipack(String multipack) {
        return put("mlt", multipack);
    }

    public InsiderProduct setSku(String sku) {
        return put("sku", sku);
    }

    public InsiderProduct setBrand(String brand) {
        return put("brnd", brand);
    }

    public InsiderProduct setDescription(String description) {
        return put("desc", description);
    }

    public InsiderProduct setSize(String size) {
        return put("size", size);
    }

    public InsiderProduct setTags(String[] tags) {
        return put("tags", tags);
    }

    public InsiderProduct setColor(String color) {
        return put("color", color);
    }

    public InsiderProduct setStock(int stock) {
        // "stock" is its own key, apart from "quantity" and "iis".
        return put("stock", stock);
    }

    public InsiderProduct setShippingCost(double shippingCost) {
        return put("shipping_cost", shippingCost);
    }

    public InsiderProduct setVoucherDiscount(double voucherDiscount) {
        return put("voucher_discount", voucherDiscount);
    }

    public InsiderProduct setPromotionName(String promotionName) {
        return put("promotion_name", promotionName);
    }

    public InsiderProduct setSalePrice(double salePrice) {
        return put("sale_price", salePrice);
    }

    public InsiderProduct setCustomAttributeWithString(String key, String value) {
        // Custom setters use the caller's key, so a key of "name" replaces the product name set by
        // the constructor.
        return put(key, value);
    }

    public InsiderProduct setCustomAttributeWithBoolean(String key, boolean value) {
        return put(key, value);
    }

    public InsiderProduct setCustomAttributeWithInt(String key, int value) {
        return put(key, value);
    }

    public InsiderProduct setCustomAttributeWithDouble(String key, double value) {
        return put(key, value);
    }

    public InsiderProduct setCustomAttributeWithDate(String key, Date value) {
        // A null Date throws NullPointerException here.
        return put(key, value.getTime());
    }

    public InsiderProduct setCustomAttributeWithNumericArray(String key, Number[] value) {
        // The array is kept as given and becomes a JSONArray in toJSONObject.
        return put(key, value);
    }

    public InsiderProduct setCustomAttributeWithStringArray(String key, String[] value) {
        return put(key, value);
    }

    JSONObject toJSONObject() {
        // A new JSONObject on each call, so setters called later don't change one already handed
        // out.
        return new JSONObject(map);
    }
}
