/*
 * Adapts loosely typed input to the Insider SDK: each public static method takes maps, timestamp
 * strings, integer codes or epoch milliseconds, converts them to SDK types, and forwards them to
 * Insider.Instance. Attribute maps first pass through InsiderHybridUtils.validateMap, and each
 * value is then dispatched to a typed setter by its runtime simple class name. Products are built
 * by createProduct from a required-field map and an optional-field map, and both visitCartPage and
 * convertArrayToInsiderProductArray call it once per element. Every public method catches any
 * exception, reports it through putException, and then does nothing or returns a caller-given
 * default, null or an empty array.
 */
package com.pelteno.insiderhybrid;

import android.app.Activity;

import com.pelteno.insider.ContentOptimizerDataType;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderEvent;
import com.pelteno.insider.InsiderGender;
import com.pelteno.insider.InsiderProduct;
import com.pelteno.insider.MessageCenterData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class InsiderHybrid {
    /**
     * Like the formatter in validateMap, this one treats the literal 'Z' as UTC, but it uses the
     * default locale. SimpleDateFormat is not thread-safe, and this static instance is shared.
     */
    private static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        // Parsing is pinned to UTC so that the literal 'Z' suffix matches the zone the fields are
        // read in; otherwise a string would be read in the device's default zone.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static void initWithActivity(Activity activity,
            String partnerName) {
        try {
            // The activity's Application, not the activity itself, is passed to init, and any
            // failure is reported instead of being thrown to the caller.
            Insider.Instance.init(activity.getApplication(), partnerName);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
    }

    public static void tagEvent(
            String eventName,
            Map<String, Object> eventAttributes
    ) {
        try {
            // The event is created first and is only sent by build() after all parameters are
            // added, so an exception before build() means the event is never sent.
            final InsiderEvent insiderEvent = Insider.Instance.tagEvent(eventName);
            // validateMap returns a copy in which strings matching the UTC timestamp pattern are
            // Dates and ArrayLists are String[], Number[] or Object[] arrays, which are the forms
            // the array cases below expect.
            for (Map.Entry<String, Object> entry : InsiderHybridUtils.validateMap(eventAttributes).entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();
                if (value == null) {
                    continue;
                }

                // Dispatch uses the exact simple class name, so subclasses and other types such as
                // Long, Float or nested maps match no case and are left out of the event without
                // error. For example, a list [1, 2.5] arrives as Number[] and uses the numeric
                // array setter, while [1, "a"] arrives as Object[].
                switch (value.getClass().getSimpleName()) {
                    case "String":
                        insiderEvent.addParameterWithString(key, (String) value);
                        break;
                    case "Boolean":
                        insiderEvent.addParameterWithBoolean(key, (Boolean) value);
                        break;
                    case "Integer":
                        insiderEvent.addParameterWithInt(key, (Integer) value);
                        break;
                    case "Double":
                        insiderEvent.addParameterWithDouble(key, (Double) value);
                        break;
                    case "Date":
                        insiderEvent.addParameterWithDate(key, (Date) value);
                        break;
                    case "Number[]":
                        insiderEvent.addParameterWithNumericArray(key, (Number[]) value);
                        break;
                    case "String[]":
                        insiderEvent.addParameterWithStringArray(key, (String[]) value);
                        break;
                    case "Object[]":
                        // Mixed-type arrays have no typed setter, so they go through the generic
                        // addParameters with a one-entry map.
                        insiderEvent.addParameters(Map.of(key, value));
                        break;
                }
            }
            insiderEvent.build();
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
    }

    public static void setCustomAttributeWithDate(String attributeName,
            String value) {
        try {
            // The string must match the pattern with literal T and Z and millisecond digits; a
            // mismatch throws ParseException, which is reported and leaves the attribute unset.
            Insider.Instance.getCurrentUser()
                    .setCustomAttributeWithDate(attributeName, dateFormatter.parse(value));
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
    }


    public static void setBirthday(String value) {
        try {
            // Uses the same timestamp format, so an unparsable string leaves the birthday
            // unchanged.
            Insider.Instance.getCurrentUser().setBirthday(dateFormatter.parse(value));
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
    }

    public static void setGender(int gender) {
        try {
            Insider.Instance.getCurrentUser().setGender(getGender(gender));
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
    }

    /**
     * Maps the integer code so that 0 is MALE and 1 is FEMALE, while any other value, such as 2 or
     * -1, falls back to OTHER.
     */
    private static InsiderGender getGender(int gender) {
        switch (gender) {
            case 0:
                return InsiderGender.MALE;
            case 1:
                return InsiderGender.FEMALE;
            default:
                return InsiderGender.OTHER;
        }
    }

    public static void visitCartPage(ArrayList<Map<String, Object>> insiderProductObjects) {
        try {
            InsiderProduct[] convertedInsiderProducts = new InsiderProduct[insiderProductObjects.size()];
            for (int i = 0; i < insiderProductObjects.size(); i++) {
                // Each element must hold a "productMustMap" and may hold a "productOptMap".
                // Because createProduct returns null for an element that lacks a required key, the
                // array handed to the SDK can contain null slots.
                convertedInsiderProducts[i] = createProduct((Map<String, Object>) insiderProductObjects.get(i).get("productMustMap"), (Map<String, Object>) insiderProductObjects.get(i).get("productOptMap"));
            }
            // If any lookup or cast above throws, this call is skipped and no part of the cart
            // visit reaches the SDK.
            Insider.Instance.visitCartPage(convertedInsiderProducts);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
    }

    public static boolean getContentBoolWithName(String selector, boolean defaultValue,
            int dataType) {
        try {
            // All six content getters follow this pattern: dataType is an ordinal index, an
            // invalid index makes getDataType return null, and the caller's default is returned,
            // as it is when the SDK call throws.
            final ContentOptimizerDataType contentOptimizerDataType = getDataType(dataType);
            if (contentOptimizerDataType == null) {
                return defaultValue;
            }

            return Insider.Instance.getContentBoolWithName(selector, defaultValue,
                    contentOptimizerDataType);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
            return defaultValue;
        }
    }

    public static boolean getContentBoolWithoutCache(String selector, boolean defaultValue,
            int dataType) {
        try {
            final ContentOptimizerDataType contentOptimizerDataType = getDataType(dataType);
            if (contentOptimizerDataType == null) {
                return defaultValue;
            }

            // Same as getContentBoolWithName except that it calls the SDK's uncached variant.
            return Insider.Instance.getContentBoolWithoutCache(selector, defaultValue,
                    contentOptimizerDataType);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
            return defaultValue;
        }
    }

    public static String getContentStringWithName(String selector, String defaultValue,
            int dataType) {
        try {
            final ContentOptimizerDataType contentOptimizerDataType = getDataType(dataType);
            if (contentOptimizerDataType == null) {
                return defaultValue;
            }

            return Insider.Instance.getContentStringWithName(selector, defaultValue,
                    contentOptimizerDataType);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
            return defaultValue;
        }
    }

    public static String getContentStringWithoutCache(String selector, String defaultValue,
            int dataType) {
        try {
            final ContentOptimizerDataType contentOptimizerDataType = getDataType(dataType);
            if (contentOptimizerDataType == null) {
                return defaultValue;
            }

            return Insider.Instance.getContentStringWithoutCache(selector, defaultValue,
                    contentOptimizerDataType);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
            return defaultValue;
        }
    }

    public static int getContentIntWithName(String selector, int defaultValue, int dataType) {
        try {
            final ContentOptimizerDataType contentOptimizerDataType = getDataType(dataType);
            if (contentOptimizerDataType == null) {
                return defaultValue;
            }

            return Insider.Instance.getContentIntWithName(selector, defaultValue,
                    contentOptimizerDataType);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
            return defaultValue;
        }
    }

    public static int getContentIntWithoutCache(String selector, int defaultValue, int dataType) {
        try {
            final ContentOptimizerDataType contentOptimizerDataType = getDataType(dataType);
            if (contentOptimizerDataType == null) {
                return defaultValue;
            }

            return Insider.Instance.getContentIntWithoutCache(selector, defaultValue,
                    contentOptimizerDataType);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
            return defaultValue;
        }
    }

    public static void getMessageCenterData(int page, long startDate, long endDate,
            MessageCenterData listener) {
        try {
            // The longs are milliseconds since the epoch, as the Date(long) constructor expects,
            // and the results reach the listener instead of a return value.
            Date convertedStartDate = new Date(startDate);
            Date convertedEndDate = new Date(endDate);

            Insider.Instance.getMessageCenterData(page, convertedStartDate, convertedEndDate,
                    listener);
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
    }

    private static ContentOptimizerDataType getDataType(int dataType) {
        try {
            // The index follows the enum's declaration order, so callers must send ordinals in
            // that order. A negative index or one past the end throws, is reported and gives null,
            // which the getters treat as "use the default".
            return ContentOptimizerDataType.values()[dataType];
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
            return null;
        }
    }
    private static void setProductCustomAttribute(InsiderProduct insiderProduct, String key, Object value) {
        try {
            // Null or empty keys and null values are ignored instead of stored.
            if (key == null || key.length() == 0 || value == null) {
                return;
            }
            // Only the seven exact types below are stored; anything else, such as Object[] from a
            // mixed list or a Long, is dropped without error.
            switch (value.getClass().getSimpleName()) {
                case "String":
                    insiderProduct.setCustomAttributeWithString(key, (String) value);
                    break;
                case "Boolean":
                    insiderProduct.setCustomAttributeWithBoolean(key, (Boolean) value);
                    break;
                case "Integer":
                    insiderProduct.setCustomAttributeWithInt(key, (Integer) value);
                    break;
                case "Double":
                    insiderProduct.setCustomAttributeWithDouble(key, (Double) value);
                    break;
                case "Date":
                    insiderProduct.setCustomAttributeWithDate(key, (Date) value);
                    break;
                case "Number[]":
                    insiderProduct.setCustomAttributeWithNumericArray(key, (Number[]) value);
                    break;
                case "String[]":
                    insiderProduct.setCustomAttributeWithStringArray(key, (String[]) value);
                    break;
            }
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
    }
    private static boolean isProductValid(Map<String, Object> productObject) {
        // Only key presence is checked, so a value can still be null or of the wrong type. In that
        // case the casts in createProduct throw and the product becomes null.
        return productObject.containsKey("product_id") && productObject.containsKey("name") &&
                productObject.containsKey("taxonomy") && productObject.containsKey("image_url") &&
                productObject.containsKey("unit_price") && productObject.containsKey("currency");
    }
    public static InsiderProduct createProduct(Map<String, Object> productMustMap, Map<String, Object> productOptMap) {
        try {
            if (!isProductValid(productMustMap)) {
                return null;
            }
            // productMustMap does not pass through validateMap, so taxonomy may still be an
            // ArrayList<String>, such as one from convertJSONObjectToMap, or may already be a
            // String[].
            Object categories = productMustMap.get("taxonomy");
            String[] taxonomy;
            if (categories.getClass().isArray()) {
                taxonomy = (String[]) categories;
            } else {
                taxonomy = ((ArrayList<String>)categories).toArray(new String[0]);
            }
            // These casts fix the required types. unit_price must be a Double, so an Integer such
            // as 10 throws ClassCastException and createProduct returns null.
            InsiderProduct insiderProduct = Insider.Instance.createNewProduct((String) productMustMap.get("product_id"), (String) productMustMap.get("name"),
                    taxonomy, (String) productMustMap.get("image_url"),
                    (Double) productMustMap.get("unit_price"), (String) productMustMap.get("currency"));

            // With no optional fields, the product is returned carrying only its required data.
            if(productOptMap == null || productOptMap.size() == 0) {
                return insiderProduct;
            }
            // Optional values are validated first, so timestamp strings become Dates and lists
            // become arrays before the key switch below.
            productOptMap = InsiderHybridUtils.validateMap(productOptMap);
            for (Map.Entry<String, Object> entry : productOptMap.entrySet()) {
                final Object value = entry.getValue();
                // Known keys go to dedicated setters with fixed casts. A value of another type
                // throws, and because the catch sits outside the loop, the whole product is
                // discarded as null, not just that field.
                switch (entry.getKey()) {
                    case "groupcode":
                        insiderProduct.setGroupCode((String) value);
                        break;
                    case "quantity":
                        insiderProduct.setQuantity((Integer) value);
                        break;
                    case "promotion_discount":
                        insiderProduct.setPromotionDiscount((Double) value);
                        break;
                    case "voucher_name":
                        insiderProduct.setVoucherName((String) value);
                        break;
                    case "ge":
                        insiderProduct.setGender((String) value);
                        break;
                    case "gt":
                        insiderProduct.setGtin((String) value);
                        break;
                    case "pt":
                        insiderProduct.setProductType((String) value);
                        break;
                    case "iis":
                        insiderProduct.setInStock((Boolean) value);
                        break;
                    case "mlt":
                        insiderProduct.setMultipack((String) value);
                        break;
                    case "sku":
                        insiderProduct.setSku((String) value);
                        break;
                    case "brnd":
                        insiderProduct.setBrand((String) value);
                        break;
                    case "desc":
                        insiderProduct.setDescription((String) value);
                        break;
                    case "size":
                        insiderProduct.setSize((String) value);
                        break;
                    case "tags":
                        // Accepts either a String[] or an ArrayList<String>; any other form throws
                        // on the cast.
                        if (value.getClass().isArray()) {
                            insiderProduct.setTags((String[]) value);
                        } else {
                            insiderProduct.setTags(((ArrayList<String>) value).toArray(new String[0]));
                        }
                        break;
                    case "color":
                        insiderProduct.setColor((String) value);
                        break;
                    case "stock":
                        insiderProduct.setStock((Integer) value);
                        break;
                    case "shipping_cost":
                        insiderProduct.setShippingCost((Double) value);
                        break;
                    case "voucher_discount":
                        insiderProduct.setVoucherDiscount((Double) value);
                        break;
                    case "promotion_name":
                        insiderProduct.setPromotionName((String) value);
                        break;
                    case "sale_price":
                        insiderProduct.setSalePrice((Double) value);
                        break;
                    default:
                        // Any unrecognised key becomes a custom attribute typed by its validated
                        // value, so a list of strings becomes a String[] attribute and a timestamp
                        // string becomes a Date attribute.
                        setProductCustomAttribute(insiderProduct, entry.getKey(), value);
                }
            }
            return insiderProduct;
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
        return null;
    }
    public static InsiderProduct[] convertArrayToInsiderProductArray(ArrayList<Map<String, Object>> insiderProductObjects) {
        try {
            InsiderProduct[] insiderProducts = new InsiderProduct[insiderProductObjects.size()];
            for (int i = 0; i < insiderProductObjects.size(); i++) {
                // Uses the same per-element conversion as visitCartPage, so invalid products leave
                // null entries in the result.
                insiderProducts[i] = createProduct((Map<String, Object>) insiderProductObjects.get(i).get("productMustMap"), (Map<String, Object>) insiderProductObjects.get(i).get("productOptMap"));
            }
            return insiderProducts;
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
            // On failure an empty array is returned instead of null, so callers can iterate the
            // result without a null check.
            return new InsiderProduct[0];
        }
    }
}
