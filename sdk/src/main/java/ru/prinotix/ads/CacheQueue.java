package ru.prinotix.ads;

import java.util.LinkedList;

/**
 * Представляет механизм последовательного кеширования объявлений
 */
class CacheQueue {

    /**
     * Queue caches one ad at a time, in the order added.
     */
    private LinkedList<Ad> ads = new LinkedList<Ad>();
    private boolean cachingInProgress;

    /**
     * Добавляет объявления в очередь кеширования
     */
    public void addAd(Ad ad) {
        ads.add(ad);
        cacheNext();
    }

    /**
     * Кеширует следующее объявления, которое ещё не имеет статуса кешированного, причем кеширует лишь
     * по одному объявлению за раз
     */
    private synchronized void cacheNext() {
        // While one ad is in flight, this returns. The next ad is started from onCachingFinished.
        if(cachingInProgress)
            return;

        while(ads.size() > 0) {
            Ad nextElement = ads.remove(0);
            // Ads already cached are dropped from the queue without any callback.
            if(!nextElement.isCached()) {
                cachingInProgress = true;
                // The listener is attached before cache() so no completion or failure callback can
                // be missed.
                nextElement.addAdListener(cacheListener);
                nextElement.cache();
                break;
            }
        }
    }

    /**
     * По завершению кеширования пытается начать кеширование следующего объявления из очереди
     */
    private synchronized void onCachingFinished(Ad ad) {
        cachingInProgress = false;
        // Detaching stops later events from the same ad from restarting the queue.
        ad.removeAdListener(cacheListener);

        cacheNext();
    }

    private Ad.AdListener cacheListener = new Ad.AdListener() {

        @Override
        public void onAdCacheProgress(Ad ad, float progress) {

        }

        @Override
        public void onAdCachingFailed(Ad ad) {
            onCachingFinished(ad);
        }

        @Override
        public void onAdCached(Ad ad) {
            onCachingFinished(ad);

        }
    };
}
