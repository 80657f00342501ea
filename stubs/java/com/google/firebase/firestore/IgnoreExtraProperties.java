// Stand-in for Cloud Firestore's IgnoreExtraProperties annotation (the in-memory database of stubs/, for running
// this app without the service): stored fields that the class lacks are skipped when mapping.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
