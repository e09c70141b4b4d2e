// Stand-in for Mojang's authlib, written for this project's build.
package com.mojang.authlib.properties;

/** A signed profile property, e.g. "textures". */
public record Property(String name, String value, String signature) {
}
