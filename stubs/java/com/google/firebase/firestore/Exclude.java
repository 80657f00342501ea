// Stand-in for Cloud Firestore's Exclude annotation (the in-memory database of stubs/, for running this app
// without the service): a field or getter marked with it is neither written nor read by toObject/set.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
