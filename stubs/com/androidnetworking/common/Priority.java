// Stand-in for the Fast Android Networking library (com.androidnetworking), written from its callers.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
