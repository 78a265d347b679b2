/*
 * Names two arithmetic operations, add and sub, as enum constants.
 */
package com.welrarix.gutil.socket.exports.beans;

public enum ArithmeticOperators
{
    add, sub;
}
