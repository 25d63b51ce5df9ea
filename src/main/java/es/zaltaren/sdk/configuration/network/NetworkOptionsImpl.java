/*
 * Value holder for network settings, created through the nested Builder. The builder starts from
 * TIMED_CACHE with no image preloading, or copies an existing NetworkOptions. build then copies
 * the builder's current fields into a new NetworkOptionsImpl. The fields stay public and
 * non-final, so they can still be changed after building.
 */
package es.zaltaren.sdk.configuration.network;

/**
 * Implementation of {@link NetworkOptions}. Uses Builder pattern.
 */
public class NetworkOptionsImpl implements NetworkOptions {

    public CacheStrategy cacheStrategy = null;
    public Boolean preloadImages = null;

    /**
     * Copies the builder's values at build time, so later builder changes do not affect this
     * instance.
     */
    public NetworkOptionsImpl(Builder builder){
        this.cacheStrategy = builder.cacheStrategy;
        this.preloadImages = builder.preloadImages;
    }

    /**
     * Get the caching strategy. Determines how and when content is cached.
     *
     * @return The NetworkOptions Cache Strategy Chosen.
     */
    @Override
    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    /**
     * Will cache all non-cached images.
     *
     * @return true if images will be pre-loaded.
     */
    @Override
    public Boolean getPreloadImages() {
        return preloadImages;
    }

    public static final class Builder {

        public final static boolean DEFAULT_PRELOAD_IMAGES = false;
        public final static CacheStrategy DEFAULT_CACHE_STRATEGY = CacheStrategy.TIMED_CACHE;
        /**
         * Defaults apply only through the no-argument constructor; the copy constructor overwrites
         * both fields.
         */
        public CacheStrategy cacheStrategy = DEFAULT_CACHE_STRATEGY;
        public Boolean preloadImages = DEFAULT_PRELOAD_IMAGES;

        public Builder(){
            //Nothing, default values.
        }

        /**
         * Takes both values from an existing NetworkOptions, null values included, so modified
         * options can be derived from existing ones.
         */
        public Builder(NetworkOptions networkOptions){
            cacheStrategy = networkOptions.getCacheStrategy();
            preloadImages = networkOptions.getPreloadImages();
        }

        /**
         * Sets the value of the CacheStrategy
         *
         * @param cacheStrategy the caching strategy to use
         * @return this
         */
        public Builder setCacheStrategy(CacheStrategy cacheStrategy){
            this.cacheStrategy = cacheStrategy;
            return this;
        }

        /**
         * Sets the value of the preloadImages attribute
         * @param preloadImages whether images should be pre-loaded
         * @return this
         */
        public Builder setPreloadImages(Boolean preloadImages){
            // Accepts null, which build passes through and getPreloadImages then returns.
            this.preloadImages = preloadImages;
            return this;
        }


        /**
         * Each call returns a new instance, so one builder can produce several independent option
         * sets.
         */
        public NetworkOptions build() {
            return new NetworkOptionsImpl(this);
        }
    }
}
