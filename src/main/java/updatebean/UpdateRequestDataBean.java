/*
 * Immutable holder of the city code, product code and current version passed to
 * UpdateHelper.checkUpdate; all three are final, set only by the constructor, with no null checks.
 */
package updatebean;

/** What the app asks the update server about: its city, product and current version. */
public class UpdateRequestDataBean {
    private final String cityCode;
    private final String productCode;
    private final String version;

    public UpdateRequestDataBean(String cityCode, String productCode, String version) {
        this.cityCode = cityCode;
        this.productCode = productCode;
        this.version = version;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getVersion() {
        return version;
    }
}
