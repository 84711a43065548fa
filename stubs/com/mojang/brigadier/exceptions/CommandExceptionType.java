// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandExceptionType (plain, working).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
