package weltavia.conference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Receives one video stream from the test server's video port. The request asks for frames frames
 * of frameSize bytes at fps frames a second, cut into packets of bytes bytes, and carries space,
 * which every packet of the stream echoes so that streams are told apart. Each packet carries its
 * index and the server's send time. Per packet the arrays hold -1 until the packet comes.
 */
public class IptvClient implements Runnable{
private ConferenceTest test;private long space;private String host;
private int port,bytes,frameSize,fps,frames,rtt,packetsPerFrame;
private volatile boolean running;private DatagramSocket socket;
private long[]deltas,lags,fpsSamples;private int[]recvFlags;

public IptvClient(ConferenceTest test,long space,String host,int port,int bytes,int frameSize,int fps,int frames,int rtt){
this.test=test;this.space=space;this.host=host;this.port=port;this.bytes=bytes;this.frameSize=frameSize;
this.fps=fps;this.frames=frames;this.rtt=rtt;
// Integer division drops a partial packet: frameSize 5000 and bytes 1200 give 4 packets a frame,
// and a frame smaller than one packet still counts as one.
packetsPerFrame=Math.max(1,frameSize/bytes);
// Packet indexes run from 0 to frames x packetsPerFrame - 1; the server's index is checked against
// this range.
recvFlags=new int[frames*packetsPerFrame];Arrays.fill(recvFlags,-1);
deltas=new long[recvFlags.length];Arrays.fill(deltas,-1);
lags=new long[recvFlags.length];Arrays.fill(lags,-1);
fpsSamples=new long[frames];Arrays.fill(fpsSamples,-1);}

/**
 * Sends the request, then records each packet until all came, none came for rtt ms, or stop().
 * deltas = ms of arrival less the packet's frame x 1000 / fps; lags = ms of arrival less the
 * server's send time; fpsSamples = ms from the start to the first packet of each frame.
 */
public void run(){running=true;int received=0;
// A receive that waits rtt ms throws and so ends the stream; an rtt of 0 means no time-out, and
// only stop() or an error ends it.
try{socket=new DatagramSocket();socket.setReceiveBufferSize(1<<20);socket.setSoTimeout(rtt);
ByteArrayOutputStream bout=new ByteArrayOutputStream();DataOutputStream out=new DataOutputStream(bout);
// The request is 24 bytes: the 8-byte space and then four ints.
out.writeLong(space);out.writeInt(frames);out.writeInt(frameSize);out.writeInt(bytes);out.writeInt(fps);
// The clock starts before the send, so deltas and fpsSamples include the request's way out.
long start=System.currentTimeMillis();
socket.send(new DatagramPacket(bout.toByteArray(),bout.size(),InetAddress.getByName(host),port));
DatagramPacket p=new DatagramPacket(new byte[65536],65536);
// stop() closes the socket, so a blocked receive throws; the catch prints only while running is
// still true, that is on a time-out or an error.
while(running&&received<recvFlags.length){
socket.receive(p);long now=System.currentTimeMillis();
DataInputStream in=new DataInputStream(new ByteArrayInputStream(p.getData(),0,p.getLength()));
// 20 bytes is the least a packet holds: 8 of space, 4 of index and 8 of send time. Packets of
// other streams fail the space check.
if(p.getLength()<20||in.readLong()!=space)continue;
int index=in.readInt();long sent=in.readLong();
// Duplicates and out-of-range indexes are dropped, so received counts distinct packets and can
// reach the array length exactly once.
if(index<0||index>=recvFlags.length||recvFlags[index]!=-1)continue;
int frame=index/packetsPerFrame;
// With fps 24, a packet of frame 48 is due at 2000 ms; arriving at 2030 ms it gives a delta of 30.
// The lag subtracts the server's clock from this one, so any offset between the clocks is part of
// it.
recvFlags[index]=p.getLength();deltas[index]=now-start-frame*1000L/fps;lags[index]=now-sent;
if(fpsSamples[frame]==-1)fpsSamples[frame]=now-start;
received++;}}
catch(Exception ex){if(running)test.OUT("IptvClient port "+port+" ends: "+ex);}
finally{try{socket.close();}catch(Exception ex){}
test.OUT("IptvClient port "+port+" received "+received+" of "+recvFlags.length+" packets");
// running turns false only after the count is printed, so isRunning() stays true until then.
running=false;}}

/** ends the stream at once; the packets not come stay -1 */
public void stop(){running=false;try{socket.close();}catch(Exception ex){}}
public boolean isRunning(){return running;}
public long[]getDeltas(){return deltas;}
public int[]getRecvFlags(){return recvFlags;}
public long[]getLags(){return lags;}
public long[]getFpsSamples(){return fpsSamples;}
}
