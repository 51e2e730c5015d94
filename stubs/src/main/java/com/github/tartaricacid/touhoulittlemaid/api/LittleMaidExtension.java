// Stand-in for the maid mod's marker of extension classes.
package com.github.tartaricacid.touhoulittlemaid.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LittleMaidExtension {
}
