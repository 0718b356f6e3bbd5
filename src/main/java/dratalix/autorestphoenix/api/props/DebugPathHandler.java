package dratalix.autorestphoenix.api.props;

import java.io.File;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.core.Strings;

/**
 * Keeps a debug record or playback path only when it names an existing directory, stored as an
 * absolute path.
 */
public class DebugPathHandler implements ValueNormalizer
{
	public static final DebugPathHandler instance = new DebugPathHandler();
	
	@Override
	public void normalize(JdbcDialect dialectInfo, GroupSpec spec, ConnectionProperties property)
	{
		//
		// the record and playback paths are kept only if they name existing directories --
		// if not they are set to an empty string.
		//
		String recordPath = property.getString(ConnectionProperties2.debugRecordKey);
		String playbackPath = property.getString(ConnectionProperties2.debugPlaybackKey);
		
		if (!Strings.isEmpty(recordPath))
		{
			File directory = new File(recordPath);
			// An existing file that is not a directory is also cleared to an empty string.
			recordPath = directory.isDirectory() 
					   ? directory.getAbsolutePath() 
					   : "";
		}
		
		if (!Strings.isEmpty(playbackPath))
		{
			File directory = new File(playbackPath);
			playbackPath = directory.isDirectory() 
					     ? directory.getAbsolutePath() 
					     : "";
		}
		
		if (!Strings.isEmpty(recordPath) && !Strings.isEmpty(playbackPath))
		{
			// both paths set: no action is taken
		}
		// Both keys are always written back, even when neither value changed.
		property.set(ConnectionProperties2.debugPlaybackKey, (Object)playbackPath);
		property.set(ConnectionProperties2.debugRecordKey, (Object)recordPath);
	}

	@Override
	public void postProcess(JdbcDialect dialectInfo, GroupSpec spec, ConnectionProperties property)
	{
		// nothing happens here
	}
}
