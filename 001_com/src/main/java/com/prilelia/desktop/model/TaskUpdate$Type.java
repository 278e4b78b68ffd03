package com.prilelia.desktop.model;

public enum TaskUpdate$Type {
    ADD,
    MODIFY,
    DELETE
}
