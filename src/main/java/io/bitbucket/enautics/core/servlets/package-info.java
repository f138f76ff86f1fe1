/**
 * Marks the servlets package with OSGi semantic version 1.0 for export.
 */
@Version("1.0")
package io.bitbucket.enautics.core.servlets;

import org.osgi.annotation.versioning.Version;
