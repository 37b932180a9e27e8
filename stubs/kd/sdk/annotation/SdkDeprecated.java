// Stand-in for the platform SDK's deprecation marker.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkDeprecated {
}
