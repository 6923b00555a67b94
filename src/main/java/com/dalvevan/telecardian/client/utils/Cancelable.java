package com.dalvevan.telecardian.client.utils;

/** интерфейс операции которую можно прервать */
public interface Cancelable {

    /**
     * Прервать операцию.
     */
    void cancel();
}
