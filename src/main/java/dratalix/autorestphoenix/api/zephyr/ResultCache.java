package dratalix.autorestphoenix.api.zephyr;

/**
 * What a handler reports as the build status of its service; one per handler, made on first use.
 */
public class ResultCache {
    private final ZephyrDriver driver;

    public ResultCache(ZephyrDriver driver) {
        this.driver = driver;
    }

    @Override
    public String toString() {
        return driver.getUrl();
    }
}
