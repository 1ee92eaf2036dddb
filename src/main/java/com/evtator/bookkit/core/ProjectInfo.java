package com.evtator.bookkit.core;

/**
 * A workspace's project metadata, stored as {@code <workspace>/bookkit/project.json}. The mod id is
 * the namespace of everything the project exports.
 */
public class ProjectInfo {
    public String modId;
    public String author;
    public String displayName;
    public String version;
    public String license;
    public String description;
}
