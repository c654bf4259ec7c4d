Splash every drop off the board before your bombs run out. 
 Move the cursor with the arrows or 2, 4, 6 and 8. 1, 3, 7 and 9 move it diagonally. 
 Fire or 5 adds a drop to the cell under the cursor and spends one bomb. 
 A cell that gets a fifth drop bursts and sends four drops flying left, right, up and down. Each one grows the first filled cell it hits, so one burst can start a chain. 
 Every burst scores 10 points times the combo. Long chains count up the bonus counter and give back bombs: at 4 you win 500 points, at 9 you win 1500 points and one more bomb. 
 An empty board clears the level and gives you an extra drop. Higher levels start emptier. 
 The game is over when the last bomb is spent and the board is still. 
 Either soft key pauses the game.