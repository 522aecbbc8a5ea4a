/*
 * Frames the socket network's bytes for MINA. The encoder writes a packet's bytes as they are. The
 * decoder accumulates incoming bytes per session and emits whole DataRequestListener packets. In
 * framed mode the packet size comes from the session's "DELEGATE" network object, which also
 * receives the body length of each decoded packet. That attribute must be set before data arrives,
 * or the decoder fails on a null network. One codec serves every session, because
 * CumulativeProtocolDecoder keeps the unread bytes in the session itself.
 */
package j4;

import app.client.android.library.core.networks.socket.AbstractSocketNetwork;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

import y3.DataRequestListener;

/**
 * MINA codec of the socket network: a DataRequestListener goes out as its bytes, and what comes
 * in is cut into DataRequestListener packets.
 */
public class PacketCodec implements ProtocolCodecFactory {
    private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
            DataRequestListener packet = (DataRequestListener) message;
            // Only the first length() bytes of the packet's array go out. A message that is not a
            // DataRequestListener fails the cast.
            out.write(IoBuffer.wrap(packet.array(), 0, packet.length()));
        }
    };

    private final ProtocolDecoder decoder;

    /**
     * @param framed true: a packet is a head, a body and a tail, their lengths given by the
     *               session's network handler ("DELEGATE"); false: a packet is what has arrived
     */
    public PacketCodec(final boolean framed) {
        decoder = new CumulativeProtocolDecoder() {
            @Override
            protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
                int length = in.remaining();
                if (framed) {
                    AbstractSocketNetwork network = (AbstractSocketNetwork) session.getAttribute("DELEGATE");
                    byte[] head = new byte[network.getRecvHeadLen()];
                    // Not even a full head yet: wait.
                    if (in.remaining() < head.length) return false;
                    in.mark();
                    in.get(head);
                    // Mark and reset peek at the head without consuming it, so the packet read
                    // below starts at the head. An incomplete packet also leaves the buffer
                    // untouched.
                    in.reset();
                    int bodyLength = network.getBodyLen(head);
                    // The network records the body length of the packet being decoded, for the
                    // code that handles that packet next.
                    network.setRecvBodyLen(bodyLength);
                    // For example, a head of 4, a body of 10 and a tail of 2 give 16. With only 12
                    // bytes buffered the method returns false and tries again later.
                    length = head.length + bodyLength + network.getRecvTailLen();
                    if (in.remaining() < length) return false;
                }
                DataRequestListener packet = new DataRequestListener(length);
                // Unframed, the length is everything received so far, so each read becomes one
                // packet however the stream was split.
                in.get(packet.array());
                out.write(packet);
                return true;
            }
        };
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
