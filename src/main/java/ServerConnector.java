import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Form;

public class ServerConnector implements Runnable {
  protected static ServerConnector instance = null;  
  protected static HttpConnection connection;
  protected static DataInputStream input;
  protected static OutputStream output;
  protected static byte[] scratch;
  protected static byte[] pendingBytes;
  protected static short responseLength;
  protected static char sequenceNum;
  protected static char ackId;
  protected static byte[] headerBytes;
  protected static StringBuffer requestQueue;
  protected static short queuedCount;
  protected static char[] outChars;
  protected static boolean dequeueing = false;
  protected static boolean loggingIn = true;
  protected static boolean started = false;
  protected static short requestCount = 0;
  protected static boolean pollEnabled = true;
  protected static boolean stopped = false;
  protected static String pendingUrl = null;
  protected static boolean useProxy = true;
  protected static String proxyUrl = "http://10.0.0.172:80/index.asp";
  protected static String httpScheme = "http://";
  protected static boolean waiting = false;
  public static String onlineHost = null;
  public static String serverHost;
  protected static long lastRequestTime = -1L;
  protected static String lastMessage = "";
  protected static String errorMessage = "";
  protected static boolean stopRequested = false;
  
  protected static short command;
  protected static byte[] packetBuffer;
  private static  char[] packetChars;
  
  private static short dataLength;
  private static short moveDir;
  private static short readPos;
  private static short writePos;
  protected static short itemCount;
  private static DataInputStream currentInput = null;
  private static boolean parseError = false;

    static {
        serverHost = "server.example:9000";
        initBuffers();
    }

  protected static ServerConnector getInstance(){
    if (null == instance) instance = new ServerConnector();
    return instance;
  }

  protected static void replaceQueue(char[] buffer ,short len){
    try{
      requestQueue.delete(0,requestQueue.length());
      requestQueue.append((char)len);
      requestQueue.append(buffer, 0, len);
      queuedCount = 1;
    }catch(Exception e){
      System.out.println("gc4"+e.getMessage());
    }
  }
	
  protected static void fetchPendingUrl() {
	  try {
          connection = (HttpConnection) Connector.open(pendingUrl, Connector.READ_WRITE, true);
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Connection", "close"); 
          ((InputConnection) connection).openInputStream().close();        
          pendingUrl = null;
      			} catch (Exception e) {
      			}
      			
			 pendingUrl = null;
       	try {
       		((Connection) connection).close();
  		} catch (Exception e) {
  		}
  		
	}
/*发送request包*/
  protected static void sendRequest(char[] sendBuffer ,short charCount,short requestCnt) {
       if(null!=pendingUrl) fetchPendingUrl();
       if(1 == GameScreen.fireLatch) GameScreen.fireLatch = 2;
	   if(GameUtil.STATE_SEND_START == Kindom.state){
                Kindom.getInstance().shutdown();
		}
        try {
            requestCount++;
            if(useProxy){
              connection = (HttpConnection) Connector.open(proxyUrl, Connector.READ_WRITE, true);
			  connection.setRequestProperty("X-Online-Host", onlineHost);
			  } else {
                connection = (HttpConnection) Connector.open(onlineHost, Connector.READ_WRITE, true);
             }
    	  connection.setRequestMethod("POST");
          connection.setRequestProperty("Connection", "close");
          connection.setRequestProperty("Pragma", "no-cache");
    	   connection.setRequestProperty("Content-Type", "application/octet-stream");
            output = ((OutputConnection) connection).openOutputStream();  //********head block************	  
                    output.write(headerBytes, 0, 6); 
                    GameUtil.shortToBytes((short) ((charCount + 5) * 2), scratch);
                    output.write(scratch, 0, 2);
                    GameUtil.shortToBytes(requestCnt, scratch);
                    output.write(scratch, 0, 2);
                   output.write(GameUtil.intToBytes(GameScreen.playerId), 0, 4);
                  GameUtil.charToBytes(sequenceNum, scratch);
                  output.write(scratch, 0, 2);
                  
                 GameUtil.charToBytes(ackId, scratch);
                 output.write(scratch, 0, 2);
                  //*********end head block***********************
                  GameUtil.charsToBytes(charCount, sendBuffer, scratch);
                  output.write(scratch, 0, charCount * 2);
                  input = ((InputConnection) connection).openDataInputStream();
                  
                   if (HttpConnection.HTTP_OK == connection.getResponseCode()) { 
                     responseLength = (short)((ContentConnection) connection).getLength();
                     if(2 ==GameScreen.fireLatch) GameScreen.fireLatch = 0;       
                     readResponse(input, responseLength);
                     GameScreen.commandPending = false;
                }else{
                  GameScreen.commandPending = false;
                  }					
            } catch (Exception e) {            
               e.printStackTrace();
                         if(GameUtil.STATE_IDLE == Kindom.state){
                        Kindom.form.handleEvent(GameUtil.STATE_REQUEST);
                       }
              }
            closeStreams();
        }

        protected static void closeStreams() {
            try {
                output.close();
                output = null;
            } catch (Exception e) {
            }
	    try {
		input.close();
                input = null;
            } catch (Exception e) {
            }
	    try {
		((Connection) connection).close();
		connection = null;
    	    } catch (Exception e) {
    	    }
        }

    protected static void queueRequest(char[] reqBuffer ,short len){
        try{
          while(true == dequeueing){
            Thread.sleep(100);
            }
        }catch(Exception e){
          }
          if(queuedCount < 20){
            requestQueue.append((char)len);
            requestQueue.append(reqBuffer, 0, len);
            queuedCount++;
          }

  }

  public static void start(){
      if(false == started){
        started = true;
        Kindom.backgroundThread = new Thread(getInstance());
        Kindom.backgroundThread.start();
      }
  }
  
  public void run(){
    while(true){
      try{
         if(stopRequested){
              started = false;
              break;
          }
                if(GameUtil.STATE_REQUEST == Kindom.state){
                      outChars[0] = (char)1;
                      outChars[1] = (char)GameUtil.CMD_REQUEST;
                      sendRequest(outChars, (short)2, (short)1);
                      Kindom.state = GameUtil.stateMap;
                      continue;
              }if((short)requestQueue.length() > 0){
                      try {
                        dequeueing = true;
                        char tmpChar = 0;
                        short i = 0, j = 0, k = 0;
                        // collect queued entries while the packet stays within 150 chars
                         for(i = 0; i < queuedCount; i++){
                             tmpChar = requestQueue.charAt(k);
                             tmpChar = (char)(tmpChar + 1);
                             j = (short)(j + tmpChar);
                            if(j > 150){
                                j = (short)(j - tmpChar);
                                break;
                            }
                            k = (short)(k + (tmpChar - 1) + 1);
                          }
						  
                         if(0 >= j){
                                 j = (short)(requestQueue.charAt(0) + 1);
                                 i = 1;
                         }
                         for(int l = 0; l < j; l++)  outChars[l] = requestQueue.charAt(l);
                         requestQueue.delete(0, j);
                         queuedCount = (short)(queuedCount - i);
                         dequeueing = false;
                         sendRequest(outChars, j,i);

                          if(Kindom.state != GameUtil.STATE_IDLE && pollEnabled){
                             Thread.sleep(1000);
                          }
                      }catch(Exception ex){
                          dequeueing = false;
                          outChars[0] = (char)1;
                          outChars[1] = (char)GameUtil.CMD_ERROR;
                          sendRequest(outChars, (short)2, (short)1);
                        }
              }else{ //queue = 0
                if(!loggingIn) {
                  outChars[0] = (char)1;
                  outChars[1] = (char)GameUtil.CMD_ERROR;
                  sendRequest(outChars, (short)2, (short)1);
                  if(Kindom.state != GameUtil.STATE_IDLE && pollEnabled){
                      Thread.sleep(1000);
                  }
                }else{
                    if (pollEnabled)  Thread.sleep(1000);
                }
              }
      } catch (Exception e) {
          }//try
    }//while
  }

    protected static void initBuffers() {
        packetBuffer = new byte[4108];
        packetChars = new char[2054];
    }
/*服务器返回的流*/
    protected static void readResponse(DataInputStream input , short length) throws IOException {
       try {
          int in = 0;
          parseError = false;
          currentInput = input;
          if ( -1 == length) {
            writePos = 0;
            while(writePos < packetBuffer.length && (in = input.read()) != -1 ){
                packetBuffer[writePos] = (byte)in;
                writePos++;
                }
                
		}else if (length < 0 || length > packetBuffer.length) {
                    return;
                }else{
                    input.readFully(packetBuffer, 0, length);
                }
        writePos = 6;
        packetBuffer[0] = packetBuffer[writePos];
        writePos++;
        packetBuffer[1] = packetBuffer[writePos];
        writePos++;
        dataLength = GameUtil.readShort(packetBuffer);
        GameUtil.bytesToChars(dataLength, writePos, packetBuffer,packetChars);  //decode part
        itemCount = (short)packetChars[0];
        sequenceNum = packetChars[1];
        ackId = packetChars[2];
        readPos = (short)(0 + 4);
        if(itemCount < 1) return;
        for(short i = 0; i < itemCount; i++){
          parseCommand();
          readPos++;
          if(parseError) return;
          }
       }catch (IOException e) {
           System.out.println("E5");
           GameScreen.statusText = "DP:"+e.getMessage();
           if(GameUtil.STATE_IDLE != Kindom.state){
             throw e;
            }
           Kindom.form.handleEvent(GameUtil.STATE_REQUEST);
    } catch (Exception e) {
        System.out.println("E6");
        e.printStackTrace();
        GameScreen.statusText = "DP:"+e.getMessage();
	System.out.println("NPBR");
	System.out.println (e);
      }
    }
/*解析指令*/    
     private static void parseCommand() {
        int i = 0;
      try {
            
        command = (short)packetChars[readPos];
        packetChars[readPos] = (char)dataLength;
        readPos++;
        if(command == GameUtil.CMD_ACTOR_CREATE){
                int cactorId = GameUtil.readInt(packetChars, readPos);
                readPos+=2;
                boolean isNpc;
                if ('\u0000' == packetChars[readPos]) isNpc = true;
                else  isNpc = false;
                readPos++;
                short kind = (short)packetChars[readPos];
                readPos++;
                short gameX = (short)packetChars[readPos];
                readPos++;
                short gameY = (short)packetChars[readPos];
                readPos++;
                moveDir = (short)packetChars[readPos];
                readPos++;
                char colorIndex = packetChars[readPos]; //color index
                readPos++;
                GameScreen actor = GameScreen.findActorById(cactorId, (byte)2);
                if(null == actor) return;
                actor.actorId = cactorId;
                GameScreen.setSpriteKind(actor,kind); //type
                actor.isNpc = isNpc;
                actor.colorIndex = colorIndex;

                if(actor.actorState == GameUtil.actorInactive)   GameScreen.resetFrame(actor);
                actor.actorState = GameUtil.STATE_ACTIVE;
                if(moveDir == GameUtil.dirUp)  GameScreen.queueUpMove(actor, gameX, gameY);
                else if(moveDir== GameUtil.dirDown) GameScreen.queueDownMove(actor, gameX, gameY);
                else if(moveDir== GameUtil.dirLeft) GameScreen.queueLeftMove(actor, gameX, gameY);
                else if(moveDir== GameUtil.dirRight)GameScreen.queueRightMove(actor, gameX, gameY);
                 else GameScreen.setTilePosition(actor, gameX, gameY);
                return;
        }else if(command ==GameUtil.CMD_SERVER_LIST){
          if (null != Kindom.form) {
                short serverCount = (short)packetChars[readPos];
                readPos++;
                Kindom.form.serverCount = serverCount;
                Kindom.form.serverNames = new String[serverCount];
                Kindom.form.serverHosts = new String[serverCount];
                Kindom.form.serverPorts = new String[serverCount];
                Kindom.form.serverIds = new short[serverCount];                
                for(i=0;i<serverCount;i++){
                   short len = (short)packetChars[readPos];
                   readPos++;
                   Kindom.form.serverHosts[i] = new String(packetChars,readPos,len);
                   readPos += len;
                   len = (short)packetChars[readPos];
                   readPos++;
                   Kindom.form.serverPorts[i] = new String(packetChars,readPos,len);
                   readPos += len;
                   len = (short)packetChars[readPos];
                   readPos++;
                   Kindom.form.serverNames[i] = new String(packetChars,readPos,len);
                   readPos += len;
                   Kindom.form.serverIds[i] = (short)packetChars[readPos];
                   readPos ++;
                  }
                Kindom.form.handleEvent(command);
            }
       return;
        }else if(command == GameUtil.CMD_ROLE_LIST){
          if (null != Kindom.form) {
              short roleCount = (short)packetChars[readPos];
              readPos++;
              Kindom.form.roleCount = roleCount;
              Kindom.form.roleNames = new String[roleCount];
              Kindom.form.roleIds = new int[roleCount];
              for(i=0;i<roleCount;i++){
                Kindom.form.roleIds[i] = GameUtil.readInt(packetChars,readPos);
                readPos += 2;
                short rlen = (short)packetChars[readPos];
                readPos++;
                Kindom.form.roleNames[i] = new String(packetChars,readPos,rlen);
                readPos +=rlen;
                readPos ++;
                readPos ++;
         }
       Kindom.form.handleEvent(command);
      }
      return;
      
      }else if(command == GameUtil.CMD_SET_PLAYER){
         int nId = GameUtil.readInt(packetChars,readPos);
          readPos +=2;
          GameScreen.setPlayerId(nId);
          if (null != Kindom.form) {
              Kindom.form.handleEvent(command);
          }
          return;
          
      }else if(command == GameUtil.CMD_MAP_JOIN){
            loggingIn = false;
            short playerKind = (short)packetChars[readPos];
            GameScreen player = GameScreen.getPlayer();
            GameScreen.setSpriteKind(player, playerKind);
            readPos++;
            GameScreen.setTilePosition(player, (short)packetChars[readPos++], (short)packetChars[readPos++]);
            player.colorIndex = packetChars[readPos];  //color index
            readPos++;
            GameScreen.resetFrame(player);
            player.actorState = GameUtil.STATE_ACTIVE;
            requestReset();
            return;  
      }else if(command == GameUtil.CMD_REQUEST){
            GameScreen.setTilePosition(GameScreen.getPlayer(), (short)packetChars[readPos++], (short)packetChars[readPos++]);
            GameScreen.statusText = null;
            Kindom.state=GameUtil.stateMap;
            GameScreen.centerViewOnPlayer();
            return;     
        }else if(command == GameUtil.CMD_ACTOR_PLACE){
            int actorId = GameUtil.readInt(packetChars,readPos);
            readPos +=2;
            boolean isNpc;
            if ('\u0000' == packetChars[readPos]) isNpc = true;
            else  isNpc = false;
            readPos++;
            short kind = (short)packetChars[readPos];  //sprite
            readPos++;
            short tileX = (short)packetChars[readPos];
            readPos++;
            short tileY = (short)packetChars[readPos];        
            readPos++;
            GameScreen actor = GameScreen.findActorById(actorId, (byte)2);
            if(actor == null){
                // skip the tag, the name and the direction
                readPos++;
                readPos +=(short)packetChars[readPos];
                readPos++;
                readPos++;
                return;
            }
            actor.actorId = actorId;
            GameScreen.setSpriteKind(actor,kind); //type
            actor.actorState = GameUtil.STATE_ACTIVE;
            actor.isNpc = isNpc;
            GameScreen.resetFrame(actor);
            actor.tag = packetChars[readPos];
            readPos++;
            short nameLen = (short)packetChars[readPos];
            readPos++;
            actor.nameChars[0] = (char)nameLen;
            for(i=1; i<=nameLen; i++) {
              if(i < actor.nameChars.length) actor.nameChars[i] = packetChars[readPos];
              readPos++;
             }
            actor.colorIndex = packetChars[readPos];
            readPos++;
            GameScreen.setTilePosition(actor, tileX, tileY);
            return;
        }else if(command ==GameUtil.CMD_ACTOR_REMOVE) {
              int id = GameUtil.readInt(packetChars,readPos);
                readPos +=2;
                if(id == GameScreen.playerId) return;
                GameScreen actor = GameScreen.findActorById(id, (byte)2);
                 if(actor == null) return;
                GameScreen.markRemoved(actor);
                return;
        } else if(command ==GameUtil.CMD_CHAT_SHORT ||command == GameUtil.CMD_CHAT_NOTICE
                    ||command == GameUtil.CMD_ACTOR_STATUS ||command == GameUtil.CMD_ACTOR_HP ||command == GameUtil.CMD_ACTOR_ATTACK
                    ||command ==GameUtil.CMD_ACTOR_EFFECT || command == GameUtil.CMD_MAP_DATA_EX
                    ||command ==GameUtil.CMD_QUERY_PLAYER ||command == GameUtil.CMD_PLAYER_INFO){
              
                short style = 0;
                int senderId = 0;
                char fontColor = 0;
                short textLen ;
                if (command ==GameUtil.CMD_CHAT_SHORT ||command == GameUtil.CMD_CHAT_NOTICE || command == GameUtil.CMD_MAP_DATA_EX){
                   style = (short)packetChars[readPos];
                   readPos++;
                   senderId = GameUtil.readInt(packetChars,readPos);
                   readPos +=2;
                   fontColor = packetChars[readPos];
                   readPos++;
                   if(command == GameUtil.CMD_MAP_DATA_EX){
                       char imageLen = packetChars[readPos];
                       readPos++;
                       for(short n=0; n<imageLen; n++){
                          packetBuffer[n*2] = (byte)(packetChars[readPos]>>>8);
                          packetBuffer[n*2+1] =(byte)(packetChars[readPos]&255);
                          readPos++;
                       }
                       if(!GameCanvas.showCursor){
                            GameScreen.loadMapImage(packetBuffer,(short)0,(short)(2*imageLen),(short)0);    
                            GameCanvas.showCursor = true;
                       }
                   }
                   textLen = (short)packetChars[readPos];
                  readPos++;
                }else if(command == GameUtil.CMD_QUERY_PLAYER || command == GameUtil.CMD_PLAYER_INFO){
                      i=GameUtil.readInt(packetChars,readPos);
                      readPos +=2;
                      if(i == GameScreen.playerId){
                           GameScreen player = GameScreen.getPlayer();
                           player.hp = packetChars[readPos];
                           readPos++;  
                           player.maxHp = packetChars[readPos];
                           readPos++;
                           player.mp = packetChars[readPos];
                           readPos++;
                           player.maxMp = packetChars[readPos];
                           readPos++;
                           GameScreen.lastKey = packetChars[readPos];
                           readPos++;
						   if(command == GameUtil.CMD_PLAYER_INFO)  return;
                       }else{
                       readPos+=5;
                       }         
                       textLen = (short)packetChars[readPos];
                       readPos++;
                      if(i == GameScreen.playerId){
                             GameScreen.playerInfoBuffer.delete(0, GameScreen.playerInfoBuffer.length());
                             GameScreen.playerInfoBuffer.append(packetChars, readPos, textLen);
                             readPos += textLen;
                     return;
                        }   
                }else{
                    textLen = (short)packetChars[readPos];
                    readPos++;
                    if(textLen>GameUtil.MAX_TEXT_LEN) textLen =(short) (GameUtil.MAX_TEXT_LEN-1);
                }
                if(command !=GameUtil.CMD_CHAT_SHORT && command != GameUtil.CMD_MAP_DATA_EX){
                      if(command == GameUtil.CMD_CHAT_NOTICE ){
                             if(3 == style){
                                 Kindom.state = GameUtil.CMD_CHAT_NOTICE;
                                 if (null != Kindom.form) {
                                        Kindom.splashScreen.message = new String(packetChars,readPos,textLen);
                                        ((Form)Kindom.form).append(Kindom.splashScreen.message);
                                        Kindom.form.handleEvent(command);
                                    }
                             }
                          readPos += textLen;
                          return;
                       }else{
                       if(GameCanvas.currentState == GameCanvas.stateMain && Kindom.currentScreen == Kindom.game)
            		Kindom.game.showText(command, "",packetChars,readPos,textLen);
           	  readPos += packetChars[readPos - 1]; // the length as sent, which the clamp may have cut
     		  return;}
                }
                
                if(0 == style || 4 ==style){
                    GameScreen.appendChatMessage(packetChars, readPos, textLen, senderId,true, style,fontColor);
                    readPos += textLen;
                  return;
                }else if(2 == style ){
                  if(false == GameScreen.isBusy()){
                        GameScreen.lastTargetId =senderId;
                        GameScreen.messageStyle = (char)style;
                       Kindom.sendForm.buildForm((short)0,new String(packetChars,readPos,textLen));
                    }
                  readPos += textLen;
                  return;
                }
                if( 1 !=  style){
                    GameScreen.appendChatMessage(packetChars, readPos, textLen, senderId,false, style,fontColor);
                }
                if(GameCanvas.currentState == GameCanvas.stateMain && Kindom.currentScreen == Kindom.game){
                        GameScreen.lastTargetId =senderId;
                        GameScreen.messageStyle = (char)style;
              
                  if(Kindom.pendingState == GameUtil.stateMap){
                             GameCanvas.showCursor = false; 
                             Kindom.game.showText(command,"--[对话]--",packetChars,readPos,textLen);
                  }else if(Kindom.pendingState == GameUtil.STATE_PENDING_MAP){
                        GameScreen player = GameScreen.getPlayer();
                                    GameScreen.checkQueueFull(player);
                                    GameScreen.enqueueCommand(player, GameUtil.cmdShowDialog);
                                    GameScreen.enableQueue(player);
                  }
              }else{
                    GameScreen.showHint = true;
              }
              readPos += textLen;
			  if(Kindom.pendingState != GameUtil.STATE_PENDING_MAP){
              GameScreen.refreshLayout();
			  }
              return;  
            } else if(command == GameUtil.CMD_MAP_LOAD){
						GameScreen.resetActorStates();
                      
                      char npcSheet = packetChars[readPos];
                      if(npcSheet != GameScreen.npcSheetId) GameScreen.loadNpcImage(npcSheet);
                      readPos ++;
                      
                      char tileSheet = packetChars[readPos];
                      if(tileSheet != GameScreen.tileSheetId) GameScreen.loadMapTiles(tileSheet);
                      GameScreen.tileSheetId = tileSheet; 
                      GameScreen.npcSheetId= npcSheet; 
                      readPos ++;
                      
                      GameUtil.MAP_SCALE = (short)packetChars[readPos];
                      readPos++;
                      short width = (short)packetChars[readPos];
                      readPos ++;
                      short height = (short)packetChars[readPos];                  
                      readPos ++;
                      if(GameScreen.tileMap == null) {
                          GameScreen.initMap(width,height);
                      }else{
                          Kindom.state = GameUtil.stateMap;
                      }
  
                      short pairs = (short)(width/2);   //two tiles per char
                      byte[] data1 = new byte[2];
                      if(width != GameScreen.mapCols || height != GameScreen.mapRows){
                          GameScreen.tileMap = new byte[height][width];
                      }
                      GameScreen.mapCols = width;
                      GameScreen.mapRows = height;//these two sizes = tile count
                      GameScreen.mapPixelW= (short)(width*GameUtil.tileWidth);
                      GameScreen.mapPixelH= (short)(height*GameUtil.tileHeight);            
                      for(short rows=0; rows<height; rows++){
                          short index = 0 ;
                          for(short n=0;n<pairs;n++){  //char data
                             GameUtil.charToBytes(packetChars[readPos], data1);
                             GameScreen.tileMap[rows][index] = data1[0];
                             GameScreen.tileMap[rows][++index] = data1[1];
                             index++;
                             readPos ++;
                            }
                       }   

                      short textLen = (short)packetChars[readPos];  //name
                      readPos++;
                      GameScreen.nameBuffer[0] = (char)textLen;
                      for(i=1; i<=textLen; i++) {
                              if(i < GameScreen.nameBuffer.length) GameScreen.nameBuffer[i] = packetChars[readPos];
                              readPos++; 
                      }
                      textLen = (short)packetChars[readPos];
                      readPos++;
                      GameScreen.textLine[0] = (char)textLen;
                      for(i=1; i<=textLen; i++) {
                              if(i < GameScreen.textLine.length) GameScreen.textLine[i] = packetChars[readPos];
                              readPos++; 
                       }
                      
                      char entryCount = packetChars[readPos];
                       readPos++;
                      GameScreen.allocateMapTable(entryCount);
                      for(i=0;i<entryCount; i++){
                            char entryCol = packetChars[readPos];
                            readPos++;
                            char entryRow = packetChars[readPos];
                            readPos++;
                             char speaker = packetChars[readPos];
                             readPos++;
                             char nameLen = packetChars[readPos];
                             readPos++;
                             GameScreen.addMapEntry(entryCol,entryRow,speaker,packetChars,(char)readPos,nameLen);
                             readPos += nameLen;
                      }
                     char actorCount = packetChars[readPos];
                     readPos++;
                    GameScreen lastActor = null;
                    
                    for(i=0;i<actorCount;i++){
                      int actorId = GameUtil.readInt(packetChars,readPos);
                      readPos+=2;
                      GameScreen actor = GameScreen.findActorById(actorId,(byte)2);
                        if(null ==actor){
                            actor = lastActor;
                        }else{
                            lastActor = actor;
                        }
                        if(actor == null) continue;
                        actor.actorId = actorId;
                        actor.isNpc = true;
                        GameScreen.setSpriteKind(actor, (short)packetChars[readPos++]); //type
                        actor.actorState = GameUtil.STATE_ACTIVE;
                        GameScreen.resetFrame(actor);
                        GameScreen.setTilePosition(actor,(short)packetChars[readPos++],(short)packetChars[readPos++]);
                        actor.attrFlags = packetChars[readPos++];
                        if('\u0001' ==packetChars[readPos++])  actor.drawLabel = true;
                        else actor.drawLabel = false;
                        actor.tag = packetChars[readPos++];
                        char nameLen = packetChars[readPos++];
                        actor.nameChars[0] = nameLen;
                        char copyCount = nameLen;
                        if (nameLen > '\u0014') {
                            copyCount = '\u0014';
                        }
                        System.arraycopy(packetChars, readPos, actor.nameChars, 1, copyCount);
                        readPos += nameLen;
                        char extraLen = packetChars[readPos++];
                        if(extraLen > 'd') {
                        }
                        readPos += extraLen;
                    }                   
                    GameScreen.setTilePosition(GameScreen.getPlayer(),(short)packetChars[readPos++],(short)packetChars[readPos++]);
                    if(1 ==(short)packetChars[readPos++]) GameScreen.sceneReady = true;
                    else  GameScreen.sceneReady = false;
                    GameScreen.centerViewOnPlayer();    
                    
                    Kindom.switchScreen(Kindom.game);
                    GameScreen.mapLoading = false;
                    if(Kindom.state == GameUtil.STATE_IDLE)   onMapLoaded();
                    GameScreen.mapLoaded = true;
                    GameScreen.clearBusy();                                    
                    return;  
            } else if(command == GameUtil.CMD_SKILL_TEXT || command ==GameUtil.CMD_TEXT_LIST_B || command ==GameUtil.CMD_CANCEL_TEXT
                        || command ==GameUtil.CMD_TEXT_LIST || command ==GameUtil.CMD_TITLE_TEXT || command ==GameUtil.CMD_NPC_LIST ||
                                command ==GameUtil.CMD_SKILL_INFO
                                   || command ==GameUtil.CMD_TEXT_PUBLIC ) { 
                     char colorChar  = 0;
                     boolean hasColor  = false;
                     StringBuffer realbuffer = null;
                     short groupCount = (short)packetChars[readPos];
                     readPos++;
                    if(command == GameUtil.CMD_TITLE_TEXT) realbuffer = GameScreen.tempBuffer;
                    else if(command == GameUtil.CMD_NPC_LIST) hasColor = true;
                    else if(command !=GameUtil.CMD_PLAYER_LIST && command != GameUtil.CMD_SKILL_TEXT){
                        if(command == GameUtil.CMD_SKILL_INFO)  realbuffer =GameScreen.skillBuffer;
					    else if(command == GameUtil.CMD_CANCEL_TEXT) realbuffer = GameScreen.friendBuffer;
					    else if(command ==GameUtil.CMD_TEXT_LIST_B) realbuffer =GameScreen.statusBuffer;
                        else realbuffer =GameCanvas.textBuffer;
                    }
                    else realbuffer = GameScreen.statusBuffer;
                     
                     if(null != realbuffer){  //clear the buffer and write new content
                        realbuffer.delete(0, realbuffer.length());
                        realbuffer.append((char)command);
                        realbuffer.append('\u0000');
                        realbuffer.append((char)groupCount);
                        hasColor = true;
                      }
                     
                   for(i=0; i<groupCount; i++) {
                            int rowId= GameUtil.readInt(packetChars,readPos);
                            char idHigh = packetChars[readPos];
                            readPos++;
                            char idLow = packetChars[readPos];
                            readPos++;
                            if(hasColor) {
                                colorChar = packetChars[readPos];
                                readPos++; //color
                             } 
                             short len =(short) packetChars[readPos];
                             readPos++;
                             if(command == GameUtil.CMD_NPC_LIST){
                                 GameScreen actor = GameScreen.findActorById(rowId,(byte)2);
                                 if(null == actor) {
                                  readPos += len;
                                     continue; 
                                 }
                                 actor.tag = colorChar;
                                 actor.nameChars[0] = (char)len;
                                 for(short j=1; j<=len; j++) {
                                    if(j < actor.nameChars.length) actor.nameChars[j] = packetChars[readPos];
                                    readPos++;
                                 }     
                              continue;
                              }
                             realbuffer.append(colorChar);
                             realbuffer.append(idHigh);
                             realbuffer.append(idLow);
                             realbuffer.append((char)len);
                             if(readPos+len >packetChars.length) break;
                             realbuffer.append(packetChars,readPos,len);
                             readPos += len;
                    }              
                if(command != GameUtil.CMD_TITLE_TEXT && command != GameUtil.CMD_NPC_LIST
                    && GameUtil.CMD_PLAYER_LIST != command && (command != GameUtil.CMD_SKILL_INFO || GameUtil.STATE_BROWSE != Kindom.state)
					&& GameUtil.CMD_SKILL_INFO != command && GameUtil.CMD_CANCEL_TEXT != command){
                    if(groupCount > GameUtil.MAX_CHUNK_LEN && command == GameUtil.CMD_SKILL_TEXT){
                    }
                    /*不在主游戏界面 不设置状态*/
                    if(Kindom.state > GameUtil.STATE_IDLE)   Kindom.game.openState(command);
                }
                GameScreen.clearBusy();
                return;
              
            } else if(command == GameUtil.CMD_SERVER_MSG_B){
               short groupCount= (short)packetChars[readPos];
                readPos++;
                for(i=0; i<groupCount; i++) {
                   char key = packetChars[readPos];
                   readPos++;
                   short val= (short)packetChars[readPos];
                   readPos++;
                   if(key =='\u0001'){
                       if(0 == val) GameUtil.debugMode = false;
                       else GameUtil.debugMode =true;
                    }
                   if(key =='\u0002') GameUtil.optionValue = val;
                }
                return;
            } else if(command == GameUtil.CMD_TILE_BULK){
                      readPos++;
                       char groupCount = packetChars[readPos];
                       readPos++;
                       for(i=0; i<groupCount; i++) {
                          packetBuffer[i*2] = (byte)(packetChars[readPos]>>>8);
                          packetBuffer[i*2+1] =(byte)(packetChars[readPos]&255);
                          readPos++;
                      }
                      GameScreen.loadImageTimed(packetBuffer,(short)0, (short)(2*groupCount));
                      return;
            } else if(command == GameUtil.CMD_SET_TILE_A || command == GameUtil.CMD_SET_TILE_B){
                      if(command == GameUtil.CMD_SET_TILE_A) GameScreen.npcSheetId = packetChars[readPos];
                      else if(command == GameUtil.CMD_SET_TILE_B) GameScreen.tileSheetId = packetChars[readPos];
                      readPos++;
                      char groupCount = packetChars[readPos];
                      readPos++;
                      for(i=0; i<groupCount; i++) {
                          packetBuffer[i*2] = (byte)(packetChars[readPos]>>>8);
                          packetBuffer[i*2+1] =(byte)(packetChars[readPos]&255);
                          readPos++;
                      }
                      if(command == GameUtil.CMD_SET_TILE_A){
                           GameScreen.loadMapAsync(packetBuffer, (short)0, (short)(2*groupCount));
                      }else if(command ==GameUtil.CMD_SET_TILE_B){
                           GameScreen.loadImage(packetBuffer,(short)0, (short)(2*groupCount));
                      }
                      return;
            } else if(command == GameUtil.CMD_TILE_CELL){
                    char charCol = packetChars[readPos];
                    readPos++;
                    char charRow = packetChars[readPos];
                    readPos++;
                    char something = packetChars[readPos];
                    readPos++;
                    byte tileId = (byte)packetChars[readPos];
                    readPos++;
                  if (charCol >= '\u0000' && charCol < GameScreen.mapCols && charRow >= '\u0000' && charRow < GameScreen.mapRows) {
                                GameScreen.tileMap[charRow][charCol] = tileId;
                      }
                  return;
            } else if(command == GameUtil.CMD_COLOR_DEFAULT) {
                    GameScreen.backgroundStyle = packetChars[readPos];
                    readPos++;
                    return;
            } else if(command == GameUtil.CMD_EFFECT){
                    i=GameUtil.readInt(packetChars,readPos);
                    readPos += 2;
                  short kind = (short)packetChars[readPos++];
                  short tileX= (short)packetChars[readPos++];
                short tileY= (short)packetChars[readPos++];
                short color = (short)packetChars[readPos++];
                short size= (short)packetChars[readPos++];
                short value = (short)packetChars[readPos++];
                    GameScreen actor = GameScreen.findActorById(i,(byte)2);
                    if(actor == null) return;                                           
                  GameCanvas.addEffect(actor,kind,tileX,tileY,color,size,value);
                    return;	
            
              }  else if(command == GameUtil.CMD_SET_SCREEN){
                    Kindom.pendingState = GameUtil.STATE_PENDING_MAP;
                    GameScreen.clearChat();
                    GameScreen.dialogIndex = 0;
                    return;
              } else if(GameUtil.CMD_MENU_INFO == command){
                    GameScreen actor = GameScreen.getPlayer();
                    GameScreen.checkQueueFull(actor);       
                    GameScreen.enqueueCommand(actor, GameUtil.cmdResetMenu);
                    GameScreen.enableQueue(actor);
                    return;
              } else if(GameUtil.CMD_MENU_SKILL == command){
                    GameScreen actor = GameScreen.getPlayer();
                    GameScreen.checkQueueFull(actor);       
                    GameScreen.enqueueCommand(actor, GameUtil.cmdLeave);
                    GameScreen.enableQueue(actor);
                    return;
              } else if(GameUtil.CMD_MENU_ITEM == command){
                   short waitTime = (short)packetChars[readPos];
                    readPos++;
                    GameScreen actor = GameScreen.getPlayer();
                    GameScreen.checkQueueFull(actor);       
                    GameScreen.enqueueCommand(actor, GameUtil.cmdWait);
                    GameScreen.enqueueCommand(actor, waitTime);
                    GameScreen.enableQueue(actor);
                    return;
              } else if(command == GameUtil.CMD_CONFIG_TEXT){
                 short iLen = (short)packetChars[readPos];
                        readPos++;
                        pendingUrl = new String(packetChars,readPos,iLen);
                        readPos += iLen;
                 return;
              }else if(command == GameUtil.CMD_CONFIG){
                   short iLen = (short)packetChars[readPos];
                    readPos++;
                    GameScreen.userName = new String(packetChars,readPos,iLen);
                    readPos += iLen;
                    iLen = (short)packetChars[readPos];
                    readPos++;
                    GameScreen.password = new String(packetChars,readPos,iLen);
                    readPos += iLen;
                    GameUtil.saveSettings();
                    return;
              }else if(GameUtil.CMD_THEME == command){
                  if(packetChars[readPos] > 0 ) GameScreen.darkBackground = true;                     	
                  readPos ++;
                          GameScreen.bgRed = packetChars[readPos];
                  readPos ++;
                   GameScreen.bgGreen = packetChars[readPos];
                  readPos ++;
                  GameScreen.bgBlue =packetChars[readPos];
                  readPos ++;
                  GameScreen.colorR= packetChars[readPos];
                  readPos ++;
                  GameScreen.colorG= packetChars[readPos];
                  readPos ++;
                 GameScreen.colorB= packetChars[readPos];
                 readPos ++;
			  return;   
              }else{
              System.out.println("unkown"+command);
              parseError = true;
              return;
              }
      } catch (Exception e) {
          if(command == GameUtil.CMD_MAP_LOAD) GameScreen.mapLoading =false;
          errorMessage = e.getMessage();
         e.printStackTrace();
          GameScreen.statusText = "ND:"+command+ e.getMessage();
          System.out.println("ND:"+command+ e.getMessage());
					parseError = true;
          return;
      }
    }

private static void requestReset() {
  if(Kindom.pendingState != GameUtil.STATE_PENDING_MAP){     
         GameScreen.cmdBuffer[0] = (char)GameUtil.CMD_PING_INIT;
         GameScreen.cmdBuffer[1] = 0;
         GameScreen.cmdBuffer[2] = 0;
         GameScreen.cmdBuffer[3] = (char)1;
         GameScreen.cmdBuffer[4] = (char)65530;
         GameScreen.cmdBuffer[5] = (char)65530;
         queueRequest(GameScreen.cmdBuffer, (short)6);
  }

        GameScreen.cmdBuffer[0] = (char)GameUtil.CMD_QUERY_PLAYER;
        char[] idChars = GameUtil.intToChars(GameScreen.playerId);
        GameScreen.cmdBuffer[1] = idChars[0];
        GameScreen.cmdBuffer[2] = idChars[1];
        queueRequest(GameScreen.cmdBuffer, (short)3);
        GameScreen.cmdBuffer[0] = (char)GameUtil.CMD_KEEPALIVE;
        GameScreen.cmdBuffer[1] = 0;
        queueRequest(GameScreen.cmdBuffer, (short)2);
        GameScreen.cmdBuffer[0] = (char)GameUtil.CMD_SKILL_INFO;
        queueRequest(GameScreen.cmdBuffer, (short)1);
        GameScreen.cmdBuffer[0] = (char)GameUtil.CMD_CANCEL_TEXT;
        queueRequest(GameScreen.cmdBuffer, (short)1);
        GameScreen.cmdBuffer[0] = (char)GameUtil.CMD_TITLE_TEXT;
        queueRequest(GameScreen.cmdBuffer, (short)1);
        GameScreen.cmdBuffer[0] = (char)GameUtil.CMD_SERVER_MSG_B;
        queueRequest(GameScreen.cmdBuffer, (short)1);
}
    
    public static void onMapLoaded() {  //after the map has been loaded
        try {
            Kindom.game.resetMenu();
            Kindom.showHelp();
            GameScreen.centerViewOnPlayer();
            
        } catch (Exception e) {
            GameScreen.statusText = "AT12:"+e.getMessage();
        }
    }
}
