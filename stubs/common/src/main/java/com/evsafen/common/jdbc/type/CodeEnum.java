// Stand-in for the maker's shared library (com.evsafen.common.jdbc.type): an enum stored by its code.
package com.evsafen.common.jdbc.type;

public interface CodeEnum<E extends Enum<E>> {
    int getCode();
}
