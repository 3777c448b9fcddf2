// Stand-in for Cloth Config's ConfigData: a config class, checked after each load.
package me.shedaniel.autoconfig;

public interface ConfigData {
    default void validatePostLoad() throws ValidationException {}

    class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }
}
