/*
 * A projectile that starts at a point, drifts briefly, then homes in on the player. Each render
 * call both draws it and advances it one step. The constructor turns the squared distance to the
 * player into a divisor that sets step size. It deactivates, awarding 5 skill points, when it
 * stops or reverses direction.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Projectile {

	int x;
	int y;
	int speedX;
	int speedY;
	int prevSpeedX;
	int prevSpeedY;
	int state;
	boolean homing;
	int time;
	boolean active;
	int distance;
	int drift;
	int targetX;
	int targetY;
	
	/**
	 * Squares of 0, 15, 30 … 105, compared against the squared distance so no square root is
	 * needed.
	 */
	int distances[] = { 0, 225, 900, 2025, 3600, 5625, 8100, 11025 };

	
	public Projectile(int xfrom, int yfrom){
	    
	    active = true;
	    
	    x = xfrom;
	    y = yfrom;
	    
	    targetX = GameMain.player.x + GameMain.player.boxX + (GameMain.player.boxWidth / 2);
	    // Unsigned shift keeps drift in 0..14, read as a 3x5 grid of drift directions.
	    drift = (GameMain.random.nextInt() >>> 1) % 15;
	    distance = (GameMain.player.x - xfrom) * (GameMain.player.x - xfrom) + (GameMain.player.y - yfrom) * (GameMain.player.y - yfrom);
	    	    
	    // Squared distance 1000 first reaches 900 at i = 2, giving divisor 11; distance 0 matches
	    // i = 0 and gives 3.
	    for( int i = 7; i >= 0; i-- ){
	        if( distance >= distances[ i ] ){
	            distance = ( i << 2 ) + 3;
	            break;
	        }
	    }
	    
	}
	
	public void render( Graphics graphics ){
	    
	    if( active == true ){
	    
	    	if( (distance < 0) || ((speedX == 0) && (speedY == 0)) ){

				if( state > 2 ){
					state = 2;
				}
	
			}
		
			// Source frame is 6x4 pixels at column 6 * state; the 6-pixel shift and transform
			// depend on which side of targetX the projectile is.
			GameMain.drawRegion( graphics, GameMain.redImage, 6 * state, 0, 6, 4, ( x > targetX ) ? 0 : 2, x + GameMain.cameraX - ((x > targetX) ? 0 : 6), y + GameMain.cameraY, Graphics.TOP | Graphics.LEFT );
		
			if( homing == true ){
			
			
				state = time / 3;			
				targetX = GameMain.player.x + GameMain.player.boxX + (GameMain.player.boxWidth / 2) + 4;
				targetY = GameMain.player.y + GameMain.player.boxY - 40;
	
				speedX = ((targetX - x) / distance);
				speedY = ((targetY - y) / distance);
	
				if( speedX == 0 ){
	
	    			// Rounds when integer division gives 0; delta 6 with distance 11 gives (60 /
	    			// 11 + 5) / 10 = 1.
	    			speedX = ( (((targetX - x) * 10) / distance) + 5 ) / 10; 
					
				}
		
				if( speedY == 0 ){
		
					speedY = ( (((targetY - y) * 10) / distance) + 5 ) / 10; 
	
				}
	
				if( ( state == 2 ) && ( speedY != 0 ) ){
	
					if( speedY > 0 ){
					
						state = 4;	
					
					} else if( speedY < 0 ){
			
						state = 3;
					
					} 
	
		    	}
		    
				x += speedX;
				y += speedY;
	
				// Stops when distance goes negative, both speeds are zero, or either speed changes
				// sign from the previous step.
				if( !((distance >= 0) && ((speedX != 0) || (speedY != 0)) && ((prevSpeedX * speedX) >= 0) && ((prevSpeedY * speedY) >= 0)) ){
		
		    		active = false;
		    		
		    		GameMain.skillPoints += 5;
		    			    
				} else {
			
					prevSpeedX = speedX;
					prevSpeedY = speedY;
					
	    		}
		    
				if( time < 6 ){
	    			time++;
				}
	
				// A shrinking divisor makes later steps larger.
				distance -= 2;
			
			} else {
	
				// Drift moves y by -1..1 and x by -2..2 per frame.
				y -= (drift / 5 - 1);
				x -= (drift % 5 - 2);
			
				time++;
					
				// Drifting lasts 5 frames, or 4 when the horizontal drift is at its extreme of ±2.
				if( ( time > 4 ) || 
				    ( (time > 3) && ( (drift % 5 == 0) || (drift % 5 == 4) ) ) ) {
			
					time = 0;
					homing = true;
			
				}
			
			}
			
	    }
	    
	}
	
	
	
}
