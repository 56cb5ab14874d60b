// Stand-in for the maker's "unit" Dubbo registry: an in-JVM registry shared by all registries of the
// JVM. It keeps the registered URLs, notifies each subscriber of the URLs of its categories (an
// empty:// URL for a category with none), and answers lookups.
package com.evsafen.fd.server;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.support.FailbackRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

class UnitRegistry extends FailbackRegistry {
    private static final Set<URL> REGISTERED = new CopyOnWriteArraySet<>();
    private static final List<Subscription> SUBSCRIPTIONS = new CopyOnWriteArrayList<>();

    UnitRegistry(URL url) {
        super(url);
    }

    /**
     * The registered URLs that a consumer URL matches, for every category it names.
     */
    static List<URL> matching(URL consumer) {
        List<URL> result = new ArrayList<>();
        for (URL url : REGISTERED) {
            if (UrlUtils.isMatch(consumer, url)) {
                result.add(url);
            }
        }
        return result;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    protected void doRegister(URL url) {
        REGISTERED.add(url);
        notifySubscribers();
    }

    @Override
    protected void doUnregister(URL url) {
        REGISTERED.remove(url);
        notifySubscribers();
    }

    @Override
    protected void doSubscribe(URL url, NotifyListener listener) {
        Subscription subscription = new Subscription(this, url, listener);
        SUBSCRIPTIONS.add(subscription);
        subscription.notifyNow();
    }

    @Override
    protected void doUnsubscribe(URL url, NotifyListener listener) {
        SUBSCRIPTIONS.removeIf(s -> s.registry == this && s.url.equals(url) && s.listener == listener);
    }

    @Override
    public List<URL> lookup(URL url) {
        return matching(url);
    }

    @Override
    public void destroy() {
        super.destroy();
        SUBSCRIPTIONS.removeIf(s -> s.registry == this);
    }

    private static void notifySubscribers() {
        for (Subscription subscription : SUBSCRIPTIONS) {
            subscription.notifyNow();
        }
    }

    private static class Subscription {
        final UnitRegistry registry;
        final URL url;
        final NotifyListener listener;

        Subscription(UnitRegistry registry, URL url, NotifyListener listener) {
            this.registry = registry;
            this.url = url;
            this.listener = listener;
        }

        void notifyNow() {
            List<URL> urls = matching(url);
            for (String category : url.getParameter(Constants.CATEGORY_KEY, Constants.DEFAULT_CATEGORY).split(",")) {
                boolean any = false;
                for (URL registered : urls) {
                    any |= category.equals(registered.getParameter(Constants.CATEGORY_KEY, Constants.DEFAULT_CATEGORY));
                }
                if (!any) {
                    urls.add(url.setProtocol(Constants.EMPTY_PROTOCOL).addParameter(Constants.CATEGORY_KEY, category));
                }
            }
            registry.notify(url, listener, urls);
        }
    }
}
