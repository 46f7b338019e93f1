/*
 * Callbacks a view exposes to its presenter: loading state, errors and an AutoDispose converter.
 */
package com.galdalor.mirror.base;

import com.uber.autodispose.AutoDisposeConverter;

public interface BaseView {

    void showLoading();

    void hideLoading();

    void onError(Throwable e);

    <T> AutoDisposeConverter<T> bindAutoDispose();

}
