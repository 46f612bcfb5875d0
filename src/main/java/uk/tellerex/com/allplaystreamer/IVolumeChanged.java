package uk.tellerex.com.allplaystreamer;

/**
 * Listener interface for updating UI fragments when the AllPlay volume changes.
 */
public interface IVolumeChanged
{
    void VolumeChanged(int theVolume);
}
