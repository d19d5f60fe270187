/*
 * Abstract base type with no members or constructor arguments.
 */
package com.briverix.theglorioussons.data.model

abstract class ChatModel()
