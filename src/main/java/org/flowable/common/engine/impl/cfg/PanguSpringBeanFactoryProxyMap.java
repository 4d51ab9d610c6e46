package org.flowable.common.engine.impl.cfg;

import org.springframework.beans.factory.BeanFactory;

/**
 * The engine's beans: the application's Spring beans, where a missing bean gives null.
 */
public class PanguSpringBeanFactoryProxyMap extends SpringBeanFactoryProxyMap {

    public PanguSpringBeanFactoryProxyMap(BeanFactory beanFactory) {
        super(beanFactory);
    }

    public BeanFactory getBeanFactory() {
        return beanFactory;
    }

    @Override
    public Object get(Object key) {
        // A name missing from the context gives null, because the check runs before super.get. A
        // non-String key fails the cast.
        return beanFactory.containsBean((String) key) ? super.get(key) : null;
    }
}
