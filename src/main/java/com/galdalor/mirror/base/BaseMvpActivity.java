package com.galdalor.mirror.base;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;

import io.reactivex.subjects.CompletableSubject;

public abstract class BaseMvpActivity<P extends BasePresenter> extends BaseActivity implements BaseView {

    private final CompletableSubject destroyScope = CompletableSubject.create();

    @Override
    public <T> AutoDisposeConverter<T> bindAutoDispose() {
        return AutoDispose.autoDisposable(destroyScope);
    }

    @Override
    protected void onDestroy() {
        destroyScope.onComplete();
        super.onDestroy();
    }
}
