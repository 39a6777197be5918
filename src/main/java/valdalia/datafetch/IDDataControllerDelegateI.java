package valdalia.datafetch;

/**
 * Receives the load state of an IDDataController:
 * completion, load from cache and failure.
 */
public interface IDDataControllerDelegateI {

    /**
     * Fires once every counted data source has finished.
     */
    public void dataLoadComplete();

    public void dataLoadFromCacheComplete();

    public void dataLoadFailed();

}
