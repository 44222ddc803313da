package meldeto.encoders;

/**
 * Logic for mapping from encoder instance ID (and related config info) to something the Panel class understands
 */
abstract class Mapping 
{
    /**
     * @return Number of value encoders
     */
    public abstract int GetValueEncoderCount();
    
    /**
     * Map a 1-based instance ID to an encoder instance
     * @param instanceID 1-based instance ID
     * @return Encoder instance
     */
    public abstract EncoderInstance MapToInstance(int instanceID);
    
    /**
     * Fewer than 5 encoders uses the LPC layout, and 5 or more uses the XC layout. Both layouts
     * report three value encoders.
     */
    public static Mapping Create(int encoderCount)
    {
        Mapping rv;
        
        if (encoderCount < 5)
        {
            rv = new LpcMapping();
        }
        else
        {
            rv = new XcMapping();
        }
        
        return rv;
    }
    
    private static class LpcMapping extends Mapping
    {
		@Override
		public int GetValueEncoderCount() {
			return 3;
		}

		@Override
		public EncoderInstance MapToInstance(int instanceID) 
		{
        	// Values for pos, tilt, color
        	// Focus for gobo and prism
			EncoderInstance rv; 
            // IDs up to 3 map straight to value encoders. Higher IDs become focus encoders
            // numbered from 1, so ID 5 is focus 2.
            if (instanceID <= 3) 
            {
            	rv = new EncoderInstance(EncoderType.Value, instanceID);
            }
            else
            {
            	rv = new EncoderInstance(EncoderType.EncoderFocus, instanceID - 3);
            }
            return rv;
		}    	
    }

    private static class XcMapping extends Mapping
    {
		@Override
		public int GetValueEncoderCount() {
			return 3;
		}

		@Override
		public EncoderInstance MapToInstance(int instanceID) 
		{
			EncoderInstance rv;
			
            // 1 - Position
            // 2 - Tilt
            // 3 - Dimmer (Intensity 1)
            // 4 - Color
            // 5 - Focus
            // 6 and up - Intensity 2 and up
            switch (instanceID)
            {
	            case 1:
	            case 2:
	                rv = new EncoderInstance(EncoderType.Value, instanceID);
	                break;
	                
	            // Encoder 3 is intensity here, which is why encoder 4 below is value 3 and the
	            // value numbers stay 1 to 3.
	            case 3:
	                rv = new EncoderInstance(EncoderType.Intensity, 1);
	                break;
	                
	            case 4:
	                rv = new EncoderInstance(EncoderType.Value, 3);
	                break;
	                
                case 5:
                    rv = new EncoderInstance(EncoderType.EncoderFocus, 1);
                    break;
                    
                default:
                	// ID 6 becomes intensity 2, and ID 7 becomes intensity 3.
                	rv = new EncoderInstance(EncoderType.Intensity, instanceID - 5 + 1);
                	break;            	
            }
            
            return rv;
		}    	
    }
}
