package com.selreria.sdk.gamesdk.core.mvc;

/**
 * The data that a controller and its service share.
 */
public class BaseModel {
}
