// Stand-in for the AwesomeDialog library, written from its callers.
package com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces;

public interface Closure {
    void exec();
}
