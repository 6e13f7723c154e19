/*
 * Supplies a Handle by asking the held AppComponent for one on every get() call, with nothing
 * cached here. The static provideHandle gives callers the same result without building a provider
 * instance.
 */
package app.di;

import core.Handle;
import inject.NonNullChecks;
import inject.Provider;

public final class ComponentProvider implements Provider<Handle> {
    public final AppComponent component;

    public ComponentProvider(AppComponent component) {
        this.component = component;
    }

    public static ComponentProvider create(AppComponent component) {
        return new ComponentProvider(component);
    }

    public static Handle provideHandle(AppComponent component) {
        return (Handle) NonNullChecks.checkNotNull(component.handle());
    }

    @Override
    public Handle get() {
        return provideHandle(this.component);
    }
}
